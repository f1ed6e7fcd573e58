package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A beacon of the venue. No sync fills this table any more; it is still created and cleared.
 */
@DatabaseTable(tableName = "Beacon")
public class Beacon {

    @DatabaseField(id = true)
    private int id;

    public Beacon() {

    }
}
