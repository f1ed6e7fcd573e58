/*
 * Connects a participant to an image with an order per participant. The two-argument constructor
 * derives the string key from both ids and copies the image's JSON ORDER. The no-argument
 * constructor leaves every field null for ORMLite to fill from a row.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.classification.Participant;

/**
 * Join table between Participant and Image, with a per-link order
 */
@DatabaseTable(tableName = "ImageParticipant")
public class ImageParticipant {

    /**
     * Primary key: ownerId/imageId
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * When read back, this object carries only its id; the participant's other fields stay unset
     * unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnDefinition = "integer references Participant(id) on delete cascade")
    private Participant participant;

    @DatabaseField(foreign = true, columnDefinition = "integer references Image(id) on delete cascade")
    private Image image;

    @DatabaseField
    private Integer order;

    /**
     * No-argument constructor used by ORMLite
     */
    public ImageParticipant() {

    }

    public ImageParticipant(Participant participant, Image image) {
        this.id = participant.getId() + "/" + image.getId();
        this.participant = participant;
        this.image = image;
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
