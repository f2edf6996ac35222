/*
 * Option subclass carrying a group name plus a project and a role as JSON objects. Unlike
 * AddGroupOptionJSON, it names the group by a string rather than holding a UserGroupJSON.
 */
package jetbrains.jetpass.rest.dto;

public class AddNewGroupOptionJSON extends AccessGrantOptionJSON {
    private String groupName;
    private ProjectJSON project;
    private RoleJSON role;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ProjectJSON getProject() {
        return project;
    }

    public void setProject(ProjectJSON project) {
        this.project = project;
    }

    public RoleJSON getRole() {
        return role;
    }

    public void setRole(RoleJSON role) {
        this.role = role;
    }
}
