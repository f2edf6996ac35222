/*
 * Lists the permissions an authority holder has through its project roles. JetPassPermissionCache
 * gives the roles for each holder type. getCachedPermissions keeps the DAO's permissions that some
 * role contains, applies the optional query, then marks each permission as global or lists its
 * distinct projects.
 */
package jetbrains.jetpass.dao.access.cache

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import org.springframework.stereotype.Component

/**
 * A permission the holder has: everywhere when held through the global project, else in the
 * projects listed.
 */
class CachedPermission(val permission: Permission, val global: Boolean, val projects: List<Project>)

class CachedPermissionManager(private val permissionCache: PermissionCache, private val dao: DAO<Permission>) {
    /** The query filters the permissions by key or name. */
    fun getCachedPermissions(holder: AuthorityHolder, query: String?): List<CachedPermission> {
        val roles = permissionCache.getProjectRoles(holder)
        // Scans all stored permissions; every role must have its role set, or the !! throws.
        val permissions = dao.allItems.filter { permission -> roles.any { permission in it.role!!.permissions } }.asHubSequence()
        return (if (query.isNullOrBlank()) permissions else permissions.query(query)).map { permission ->
            val projects = roles.filter { permission in it.role!!.permissions }.map { it.project!! }.distinct()
            // E.g. roles granting it in the global project and in P give global true and an empty
            // project list; P alone gives false and [P].
            val global = XdRoots.globalProject in projects
            CachedPermission(permission, global, if (global) emptyList() else projects)
        }.toList()
    }
}

@Component
class JetPassPermissionCache : PermissionCache {
    /**
     * Users, teams and services give their stored lists and a group gives its transitive roles as
     * a list; any other holder has no roles.
     */
    override fun getProjectRoles(holder: AuthorityHolder): List<ProjectRole> = when (holder) {
        is XdUser -> holder.transitiveProjectRoles
        is UserGroup -> holder.transitiveProjectRoles.toList()
        is XdProjectTeam -> holder.projectRoles
        is XdService -> holder.projectRoles
        else -> emptyList()
    }
}
