/*
 * Exposes dashboards at /dashboards through the generic MutableDAOResource, backed by the
 * dashboard DAO taken from api. Each dashboard key gets an entity subresource built around a
 * resolve lambda, and that subresource carries a single link subresource, "permissions", whose
 * add, remove and update calls are routed to the DAO's permission methods. Two fixed sub-paths sit
 * beside the keyed ones: /guest resolves the guest dashboard, and /import hands a list of
 * dashboards to the bulk import subresource.
 */
package jetbrains.jetpass.rest.api.dashboard

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.dao.api.dashboard.DashboardDAO
import jetbrains.jetpass.dao.dnq.api.dashboard.JetPassDashboardDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.dto.DashboardJSON
import jetbrains.jetpass.rest.dto.DashboardPermissionJSON

@Path("/dashboards")
@OAuth
class DashboardDAOResource : MutableDAOResource<Dashboard, DashboardJSON, DashboardDAO>() {
    override val dao: JetPassDashboardDAO get() = api.dashboardDAO

    override val itemsPropertyName: String get() = "items"

    @Path("/guest")
    fun guest(): DashboardDAOEntitySubresource {
        // The lambda runs only when the subresource needs the entity, so a missing guest dashboard
        // surfaces as a 404 at that point rather than when the path is matched.
        return DashboardDAOEntitySubresource { dao.guestDashboard ?: throw NotFoundException("Guest dashboard was not found") }

    }

    @Path("/import")
    fun import(): DashboardImportSubresource {
        return DashboardImportSubresource()
    }

    /**
     * The key is not used here; the entity is reached only through resolve.
     */
    override fun createEntitySubResource(key: String, resolve: () -> Dashboard): DashboardDAOEntitySubresource {
        return DashboardDAOEntitySubresource(resolve)
    }

    @OAuth
    inner class DashboardDAOEntitySubresource(resolve: () -> Dashboard): MutableDAOEntitySubresource(resolve) {
        /**
         * Only one link is declared, named "Permission" and mounted under the "permissions" path.
         */
        override val links: List<DAOResource<Dashboard, DashboardJSON, DashboardDAO>.DAOEntitySubresource.LinkDAOSubresource<*, *>> = listOf(object : LinkDAOSubresource<DashboardPermission, DashboardPermissionJSON>("Permission") {

            override val linkDAO = object : LinkDAO<Dashboard, DashboardPermission, DashboardPermissionJSON> {
                    // The children are read straight from the dashboard's permissions, and the
                    // request is not consulted.
                    override fun Dashboard.getChildren(request: HttpServletRequest): Iterable<DashboardPermission> {
                        return permissions
                    }

                    // A permission's id is the key used to address it under /permissions.
                    override fun DashboardPermission.getChildKey(): String {
                        return id
                    }

                    // Within these extensions, this is the owning dashboard, and every change goes
                    // through the DAO rather than touching the permissions collection directly.
                    override fun Dashboard.addChild(child: DashboardPermission, request: HttpServletRequest): DashboardPermission {
                        return dao.addPermission(this, child)
                    }

                    override fun Dashboard.removeChild(child: DashboardPermission, request: HttpServletRequest) {
                        dao.removePermission(this, child)
                    }

                    override fun Dashboard.updateChild(child: DashboardPermission, childPatch: DashboardPermission, request: HttpServletRequest) {
                        dao.updatePermission(this, child, childPatch)
                    }
                }

            override val path: String get() = "permissions"

            override val itemsPropertyName: String get() = "items"
        })
    }

}
