/*
 * Bean holding a nullable flag and a list of options. The list is typed with the base class, so it
 * can hold either option subclass.
 */
package jetbrains.jetpass.rest.dto;

import java.util.List;

public class AccessGrantOptionListJSON {
    private Boolean hasAlready;
    private List<AccessGrantOptionJSON> options;

    public Boolean getHasAlready() {
        return hasAlready;
    }

    public void setHasAlready(Boolean hasAlready) {
        this.hasAlready = hasAlready;
    }

    public List<AccessGrantOptionJSON> getOptions() {
        return options;
    }

    public void setOptions(List<AccessGrantOptionJSON> options) {
        this.options = options;
    }
}
