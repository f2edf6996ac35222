/*
 * Role and permission operations for the role REST sub-resource. The first part is a link
 * sub-resource that lists, adds and removes a role's permissions. The other two are actions that
 * rewrite a role's permissions for one service: a reset to the service's default-role record, and
 * adding or removing all of its permissions. Each resolves the role through the sub-resource, then
 * edits the stored XdRole's permission collection in place. Locking and error mapping are left to
 * whoever runs them.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

fun PermissionLink(subresource: DAOResource<Role, RoleJSON, RoleDAO>.DAOEntitySubresource, rel: String) = with(subresource) {
    object : DAOResource<Role, RoleJSON, RoleDAO>.DAOEntitySubresource.LinkDAOSubresource<Permission, PermissionJSON>(rel) {
        override val linkDAO = object : LinkDAO<Role, Permission, PermissionJSON> {
            // Returned unpaged; the link's list method does the paging.
            override fun Role.getChildren(request: HttpServletRequest) = this.permissions
            override fun Permission.getChildKey() = this.id
            // Adding a permission the role already has changes nothing, and the permission is
            // returned either way.
            override fun Role.addChild(child: Permission, request: HttpServletRequest): Permission =
                find<XdPermission>(child).also { find<XdRole>(this).permissions.apply { if (it !in this) add(it) } }
            override fun Role.removeChild(child: Permission, request: HttpServletRequest) {
                // Matching is by id, so a body with only an id is enough. An id not on the role is
                // a no-op.
                find<XdRole>(this).permissions.removeIf { it.id == child.id }
            }
        }
    }
}

/**
 * The role's permissions of the service go back to those the service recorded for it as a default
 * role, none when it is not one.
 */
class ResetRoleAction(private val sub: DAOResource<Role, RoleJSON, RoleDAO>.DAOEntitySubresource, private val service: Service) : () -> Role {
    override fun invoke(): Role {
        val role = find<XdRole>(sub.resolveEntity())
        val xdService = find<XdService>(service)
        // Matches the default record by identity of service and role. With no record, defaults is
        // empty, so the reset just removes the service's permissions.
        val defaults = Store.all<XdDefaultRole>().firstOrNull { it.service === xdService && it.role === role }?.permissions.orEmpty()
        // Removing first means the defaults end up on the role once, with no duplicates, while
        // other services' permissions stay.
        role.permissions.removeIf { it.service === xdService }
        role.permissions += defaults
        return role
    }
}

/** Adds or removes all the permissions of the service. */
class AddOrRemovePermissionsAction(private val sub: DAOResource<Role, RoleJSON, RoleDAO>.DAOEntitySubresource,
                                   private val add: Boolean?, private val service: Service, private val remove: Boolean?) : () -> Role {
    override fun invoke(): Role {
        val role = find<XdRole>(sub.resolveEntity())
        val permissions = find<XdService>(service).permissions
        // Already held permissions are skipped. If both flags are true, the removal runs after the
        // adding, so none of the service's permissions remain.
        if (add == true) permissions.filter { it !in role.permissions }.forEach { role.permissions += it }
        if (remove == true) role.permissions.removeAll(permissions)
        return role
    }
}
