/*
 * Publishes roles at /roles on MutableDAOResource. It adds a merge endpoint and a per-role
 * subresource with a permissions link and two POST actions. Both actions hand the subresource and
 * the posted ServiceJSON to an action object that restDAOAction runs.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context

import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassRoleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON

@OAuth
@Path("/roles")
class RoleDAOResource : MutableDAOResource<Role, RoleJSON, RoleDAO>() {

    override val dao: JetPassRoleDAO get() = api.roleDAO

    /**
     * Merges the roles in the body under the given key, name and description, any of which may be
     * null.
     */
    @POST
    @Path("/merge")
    @Produces("application/json;charset=UTF-8")
    fun merge(@QueryParam("key") key: String?, @QueryParam("name") name: String?, @QueryParam("description") description: String?, @Context request: HttpServletRequest, body: Array<RoleJSON>): RoleJSON = restDAOAction(request) { dao.merge(body.asIterable(), key, name, description) }

    /**
     * The key is not used; the role is resolved lazily through resolve.
     */
    override fun createEntitySubResource(key: String, resolve: () -> Role) = RoleDAOEntitySubresource(resolve)

    @OAuth
    inner class RoleDAOEntitySubresource(resolve: () -> Role) : MutableDAOEntitySubresource(resolve) {

        // The only link collection is permissions, built by PermissionLink over this subresource.
        override val links: List<LinkDAOSubresource<*, *>> = listOf(PermissionLink(this, "Permission"))

        @POST
        @Path("/reset")
        @Produces("application/json;charset=UTF-8")
        fun reset(requestBody: ServiceJSON, @Context request: HttpServletRequest): RoleJSON = restDAOAction(request, ResetRoleAction(this, requestBody))

        @POST
        @Path("/servicepermissions")
        @Produces("application/json;charset=UTF-8")
        fun addOrRemovePermissionsOfService(@QueryParam("add") add: Boolean?, @QueryParam("remove") remove: Boolean?, @Context request: HttpServletRequest, requestBody: ServiceJSON): RoleJSON = restDAOAction(request, AddOrRemovePermissionsAction(this, add, requestBody, remove))
    }
}
