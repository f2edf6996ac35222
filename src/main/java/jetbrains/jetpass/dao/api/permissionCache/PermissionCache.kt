package jetbrains.jetpass.dao.api.permissionCache

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.ProjectRole

interface PermissionCache {
    /** The project roles the holder has, directly or through groups and teams. */
    fun getProjectRoles(holder: AuthorityHolder): List<ProjectRole>
}
