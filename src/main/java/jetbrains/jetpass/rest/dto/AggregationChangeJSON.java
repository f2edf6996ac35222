/*
 * A change that nests a list of further changes; those may themselves be aggregations, forming a
 * tree.
 */
package jetbrains.jetpass.rest.dto;

import java.util.List;

public class AggregationChangeJSON extends ChangeJSON {
    private List<ChangeJSON> childChanges;

    public List<ChangeJSON> getChildChanges() {
        return childChanges;
    }

    public void setChildChanges(List<ChangeJSON> childChanges) {
        this.childChanges = childChanges;
    }
}
