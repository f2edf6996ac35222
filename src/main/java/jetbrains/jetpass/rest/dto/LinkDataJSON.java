/*
 * Holds one linked item as an id and a presentation string, the element type of LinkChangeJSON's
 * lists.
 */
package jetbrains.jetpass.rest.dto;

public class LinkDataJSON {
    private String id;
    private String presentation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }
}
