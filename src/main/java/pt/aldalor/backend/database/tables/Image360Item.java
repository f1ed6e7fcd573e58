/*
 * Maps the Image360 table through ORMLite: an int key and a boxed order_value that stays null when
 * unset.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A 360 image, listed by order_value
 */
@DatabaseTable(tableName = "Image360")
public class Image360Item {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private Integer order_value;

    public Image360Item() {

    }
}
