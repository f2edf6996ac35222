/*
 * Describes a change to links as two lists of link data, the ones added and the ones removed, on
 * top of ChangeJSON.
 */
package jetbrains.jetpass.rest.dto;

import java.util.List;

public class LinkChangeJSON extends ChangeJSON {
    /**
     * Either list stays null until set, and the getters return the stored list itself.
     */
    private List<LinkDataJSON> added;
    private List<LinkDataJSON> removed;

    public List<LinkDataJSON> getAdded() {
        return added;
    }

    public void setAdded(List<LinkDataJSON> added) {
        this.added = added;
    }

    public List<LinkDataJSON> getRemoved() {
        return removed;
    }

    public void setRemoved(List<LinkDataJSON> removed) {
        this.removed = removed;
    }
}
