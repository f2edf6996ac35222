/*
 * Records a change to a single value as its old and new string forms on top of ChangeJSON; both
 * stay null until set.
 */
package jetbrains.jetpass.rest.dto;

public class PrimitiveChangeJSON extends ChangeJSON {
    private String newValue;
    private String oldValue;

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }
}
