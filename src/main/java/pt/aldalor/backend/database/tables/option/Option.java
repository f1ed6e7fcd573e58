package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * An extra name/value field of an info item (e.g. "Subtitle", "Video Link")
 */
@DatabaseTable(tableName = "Option")
public class Option {

    @SerializedName("ID")
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(foreign = true, columnDefinition = "integer references Info(id) on delete cascade")
    private InfoItem infoItem;

    @SerializedName("NAME")
    @DatabaseField
    private String name;

    @SerializedName("VALUE")
    @DatabaseField
    private String value;

    /**
     * No-argument constructor used by ORMLite and Gson
     */
    public Option() {

    }

    /**
     * The option read from the JSON, stored for its item
     */
    public Option(InfoItem infoItem, Option option) {
        this.id = option.id;
        this.infoItem = infoItem;
        this.name = option.name;
        this.value = option.value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
