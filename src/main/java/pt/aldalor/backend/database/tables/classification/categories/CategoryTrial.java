package pt.aldalor.backend.database.tables.classification.categories;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.TrialItem;

/**
 * Join table between Category and Trial. The column definitions declare ON DELETE CASCADE, so a
 * link row goes with either end.
 */
@DatabaseTable(tableName = "CategoryTrial")
public class CategoryTrial {

    /**
     * Primary key: category id / trial id
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Category object
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Category(id) on delete cascade")
    private Category category;

    /**
     * Trial item
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Trial(id) on delete cascade")
    private TrialItem trialItem;

    /**
     * No-argument constructor used by ORMLite
     */
    public CategoryTrial() {
    }

    /**********************************************************************************************************
     * Methods
     *********************************************************************************************************/
    
    /**
     * Links a category to a trial
     * @param category
     * @param trialItem
     */
    public CategoryTrial(Category category, TrialItem trialItem) {
        // The key is "categoryId/trialId", e.g. ids 3 and 12 give "3/12". The same pair always
        // maps to one row. Both arguments must be non-null.
        this.id = category.getId() + "/" + trialItem.getId();
        this.category = category;
        this.trialItem = trialItem;
    }

    /**
     * @return gets the identification number
     */
    public String getId() {
        return id;
    }

    /**
     * @return category
     */
    public Category getCategory() {
        return category;
    }

    /**
     * Sets a category
     * @param category
     */
    public void setCategory(Category category) {
        // The id is not rebuilt here, so it keeps naming the previous category.
        this.category = category;
    }

    /**
     * @return Trial Item
     */
    public TrialItem getTrialItem() {
        return trialItem;
    }

    /**
     * @param trialItem
     */
    public void setTrialItem(TrialItem trialItem) {
        // The id is not rebuilt and keeps naming the previous trial.
        this.trialItem = trialItem;
    }
}
