/*
 * Service DAO over XdService entities, adding the link operations the generic entity DAO does not
 * do. Create and update run the generic field copy, then replace the stored redirect URIs when the
 * patch sends any. Most link methods look the service up with find, which throws NotFoundException
 * for an unknown id, and edit one list or back reference.
 */
package jetbrains.jetpass.dao.dnq.api

import javax.ws.rs.NotFoundException

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.dnq.api.security.grantRole
import jetbrains.jetpass.dao.dnq.api.security.revokeRole
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.UntrustedURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdEntity
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

class HeaderItem(val id: String, val name: String?, val homeUrl: String?)

class JetPassServiceDAO : JetPassEntityDAO<Service>(XdService::class.java), ServiceDAO {
    private fun service(serviceId: String) = find<XdService>(serviceId)

    /**
     * The generic copy skips lists, so redirect URIs are written afterwards on the new entity.
     */
    override fun create(item: Service): Service = super.create(item).also { copyRedirectUris(item, it) }

    override fun update(item: Service, patch: Service): Service = super.update(item, patch).also { copyRedirectUris(patch, it) }

    /** The sent list replaces the stored one. */
    private fun copyRedirectUris(patch: Service, service: Service) {
        // A null list leaves the stored URIs alone; an empty one clears them.
        patch.redirectUris?.let { find<XdService>(service).redirectUris.apply { clear(); addAll(it) } }
    }

    /** The services with a home URL that the caller may see: no header-visible groups, or the caller is in one. */
    val headerItems: List<HeaderItem>
        get() {
            val caller = OAuthResourceFilter.getSecurityContext()?.authorityHolder
            // A service needs a home URL; with header-visible groups it shows only if the caller
            // is a user of one of them, e.g. groups A and B admit members of either.
            return Store.all<XdService>().filter { service ->
                service.homeUrl != null && (service.headerVisibleGroups.isEmpty() || service.headerVisibleGroups.any { caller in it.users })
            }.map { HeaderItem(it.id, it.name, it.homeUrl) }
        }

    /**
     * The service is looked up first, so an unknown id throws before grantRole runs.
     */
    fun addRole(serviceId: String, projectRole: ProjectRole): ProjectRole = grantRole(service(serviceId), projectRole)

    fun removeRole(serviceId: String, projectRoleId: String) = revokeRole(service(serviceId), projectRoleId)

    /** Links an existing item by id, or makes a new one. */
    private inline fun <reified E : XdEntity> existingOrNew(item: Any, create: () -> E): E =
        (item as? IdItem)?.id?.let { Store[it] } as? E ?: create().also { copyFields(item, it) }

    /**
     * Setting the back reference moves an existing resource off any service it had.
     */
    fun addResource(serviceId: String, resource: Resource): Resource = existingOrNew(resource) { XdResource() }.apply { service = service(serviceId) }

    fun removeResource(serviceId: String, resourceId: String) {
        // Only unlinks: the resource stays stored, and one owned by another service is left alone.
        Store.all<XdResource>().filter { it.id == resourceId && it.service?.id == serviceId }.forEach { it.service = null }
    }

    fun addPermission(serviceId: String, permission: Permission): Permission = existingOrNew(permission) { XdPermission() }.apply { service = service(serviceId) }

    fun removePermission(serviceId: String, permissionId: String) {
        Store.all<XdPermission>().filter { it.id == permissionId && it.service?.id == serviceId }.forEach { it.service = null }
    }

    /** Records the role's current permissions of this service as its default, which role reset uses. */
    fun addDefaultRole(serviceId: String, role: Role): Role {
        val service = service(serviceId)
        val xdRole = find<XdRole>(role)
        // Clearing any earlier record first keeps one XdDefaultRole per service and role, so a
        // repeat call re-records the current permissions.
        removeDefaultRole(serviceId, xdRole.id)
        // Only this service's permissions count, compared by identity: for a role with permissions
        // of services S and T, only S's are recorded here.
        XdDefaultRole(service, xdRole, xdRole.permissions.filter { it.service === service })
        return xdRole
    }

    fun removeDefaultRole(serviceId: String, roleId: String) {
        // No service lookup here, so unknown ids simply delete nothing.
        Store.all<XdDefaultRole>().filter { it.service.id == serviceId && it.role.id == roleId }.forEach { Store.delete(it, null) }
    }

    fun addHeaderVisibleGroup(serviceId: String, groupId: String): UserGroup = find<XdUserGroup>(groupId).also {
        service(serviceId).headerVisibleGroups.apply { if (it !in this) add(it) }
    }

    fun removeHeaderVisibleGroup(serviceId: String, groupId: String) {
        service(serviceId).headerVisibleGroups.removeIf { it.id == groupId }
    }

    /** A viewer is a user, a group or a service. */
    fun addServiceViewer(serviceId: String, viewer: AuthorityHolder): AuthorityHolder = (Store[viewer.id] as? AuthorityHolder ?: throw NotFoundException("Viewer with id=${viewer.id} was not found")).also {
        service(serviceId).viewers.apply { if (it !in this) add(it) }
    }

    fun removeServiceViewer(serviceId: String, viewer: AuthorityHolder) {
        service(serviceId).viewers.removeIf { it.id == viewer.id }
    }

    fun addUntrustedRedirectURI(service: Service, uri: UntrustedRedirectURI): UntrustedRedirectURI {
        find<XdService>(service).untrustedUris.apply { if (uri.redirectURI !in this) add(uri.redirectURI) }
        // The answer wraps the sent string whether or not it was added.
        return UntrustedURI(uri.redirectURI)
    }

    fun rejectUntrustedRedirectURI(service: Service, uri: UntrustedRedirectURI) {
        find<XdService>(service).untrustedUris.remove(uri.redirectURI)
    }

    /** The URI moves to the service's trusted redirect URIs. */
    fun acceptUntrustedRedirectURI(service: Service, uri: UntrustedRedirectURI) {
        find<XdService>(service).apply {
            // It is added to redirectUris whether or not it was untrusted, and at most once.
            untrustedUris.remove(uri.redirectURI)
            if (uri.redirectURI !in redirectUris) redirectUris += uri.redirectURI
        }
    }
}
