package ch.dorvovex.mycloud.desktop.client.sharing;

/**
 * The full web link of a newly created share.
 */
public class CreateShareResponseDTO {
    private final String link;

    /**
     * Stored as given. The link cannot change once the response is built.
     */
    public CreateShareResponseDTO(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
