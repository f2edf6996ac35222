/*
 * Option subclass that carries one existing UserGroupJSON through a plain getter and setter.
 */
package jetbrains.jetpass.rest.dto;

public class AddGroupOptionJSON extends AccessGrantOptionJSON {
    private UserGroupJSON group;

    public UserGroupJSON getGroup() {
        return group;
    }

    public void setGroup(UserGroupJSON group) {
        this.group = group;
    }
}
