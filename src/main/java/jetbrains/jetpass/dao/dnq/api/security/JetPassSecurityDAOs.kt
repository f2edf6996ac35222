/*
 * Shares grant and revoke helpers used by the group and team DAOs, and declares plain DAOs for
 * permissions, resources and project roles, which add nothing to the generic entity DAO.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.api.security.ProjectRoleDAO
import jetbrains.jetpass.dao.api.security.ResourceDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

/** Grants the role of the given project role to the owner, in its project or the one given. */
fun grantRole(owner: AuthorityHolder, projectRole: ProjectRole, project: XdProject? = null): ProjectRole =
    XdProjectRole(find(projectRole.role), project ?: find(projectRole.project), owner)

/**
 * Scans all grants and deletes only the one with that id whose owner is this holder, by identity.
 * A wrong owner or an unknown id deletes nothing.
 */
fun revokeRole(owner: AuthorityHolder, projectRoleId: String) {
    Store.all<XdProjectRole>().filter { it.id == projectRoleId && it.owner === owner }.forEach { Store.delete(it, null) }
}

class JetPassPermissionDAO : JetPassEntityDAO<Permission>(XdPermission::class.java), PermissionDAO

class JetPassResourceDAO : JetPassEntityDAO<Resource>(XdResource::class.java), ResourceDAO

class JetPassProjectRoleDAO : JetPassEntityDAO<ProjectRole>(XdProjectRole::class.java), ProjectRoleDAO
