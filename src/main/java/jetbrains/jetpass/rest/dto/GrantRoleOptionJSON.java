/*
 * Adds a project and a role to the option fields inherited from AccessGrantOptionJSON, through
 * plain getters and setters.
 */
package jetbrains.jetpass.rest.dto;

public class GrantRoleOptionJSON extends AccessGrantOptionJSON {
    private ProjectJSON project;
    private RoleJSON role;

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
