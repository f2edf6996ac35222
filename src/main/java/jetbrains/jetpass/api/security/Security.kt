/*
 * Read-only shapes of the access model: a project has a team and resources, a role bundles
 * permissions, and a project role binds a role to a project and an owning authority holder.
 * Permissions and resources may each point to a service.
 */
package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup

interface Project : IdItem {
    val key: String?
    val name: String?
    val description: String?
    val archived: Boolean?
    val owner: User?
    val team: ProjectTeam
    val resources: Iterable<Resource>
    val transitiveProjectRoles: Iterable<ProjectRole>
}

interface ProjectRole : IdItem {
    /**
     * CachedPermissionManager expects role and project to be set on every project role a holder
     * has, and dereferences both with !!.
     */
    val role: Role?
    val project: Project?
    val owner: AuthorityHolder?
}

interface Role : IdItem {
    val key: String?
    val name: String?
    val description: String?
    val permissions: Iterable<Permission>
}

interface Permission : IdItem {
    val key: String?
    val name: String?
    val service: Service?
}

interface Resource : IdItem {
    val key: String?
    val name: String?
    val project: Project?
    val service: Service?
}

/**
 * The holders of one role in a project; the whole team has no role.
 */
interface Team {
    val role: Role?
    val users: Iterable<User>
    val groups: Iterable<UserGroup>
    val usersTotal: Int?
    val groupsTotal: Int?
}
