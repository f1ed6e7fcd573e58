/*
 * Builds like rows either from raw values or from an Item; the Item constructor delegates to the
 * three-argument one, which derives the string primary key.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An item the user likes. The id is type/itemId/userId, so liking twice keeps one row.
 */
@DatabaseTable(tableName = "UserLike")
public class UserLike {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private int itemId;

    @DatabaseField
    private String type;

    @DatabaseField
    private int userId;

    public UserLike() {

    }

    public UserLike(int itemId, String type, int userId) {
        // For example, Info item 12 liked by user 5 gets the id "Info/12/5".
        this.id = type + "/" + itemId + "/" + userId;
        this.itemId = itemId;
        this.type = type;
        this.userId = userId;
    }

    public UserLike(Item item, int userId) {
        // Any Item that is not an InfoItem, an InterestPoint included, is typed "Calendar".
        this(item.getId(), item instanceof InfoItem ? "Info" : "Calendar", userId);
    }
}
