/*
 * Join row from a team to an image, keyed by team id then image id. The image's JSON order is kept
 * on the link because Image has no order column. Both foreign keys cascade on delete.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Team;

/**
 * Join table between Team and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageTeam")
public class ImageTeam {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(foreign = true, columnDefinition = "integer references Team(id) on delete cascade")
    private Team team;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageTeam() {

    }

    public ImageTeam(Team team, Image image) {
        // Team 2 with image 11 gives "2/11".
        this.id = team.getId() + "/" + image.getId();
        this.team = team;
        this.image = image;
        // Null when the image came without ORDER, so getOrder then returns null, not 0.
        this.order = image.getOrderFromJson();
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public Integer getOrder() {
        return order;
    }
}
