/*
 * Publishes user details at /userdetails on MutableDAOResource under the entity name "UserDetail".
 * Each entity subresource adds a POST /revoke action that calls the DAO's revoke on the resolved
 * details.
 */
package jetbrains.jetpass.rest.api

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.dto.DetailsJSON

@OAuth
@Path("/userdetails")
class UserDetailDAOResource : MutableDAOResource<UserDetails, DetailsJSON, UserDetailsDAO>() {
    override val dao: JetPassUserDetailsDAO get() = api.userDetailsDAO

    /**
     * The entity name is set to the singular "UserDetail"; it is not left to the default.
     */
    override val metaData: RootResourceMetaData get() = super.metaData.apply { entityName = "UserDetail" }

    override fun createEntitySubResource(key: String, resolve: () -> UserDetails) = UserDetailsDAOEntitySubresource(resolve)

    @OAuth
    inner class UserDetailsDAOEntitySubresource(resolve: () -> UserDetails) : MutableDAOEntitySubresource(resolve) {

        @POST
        @Path("/revoke")
        @Produces("application/json;charset=UTF-8")
        fun revoke() {
            // The outer resource's dao is named explicitly because this runs inside the inner
            // subresource. The endpoint returns no body.
            daoAction { this@UserDetailDAOResource.dao.revoke(resolveEntity()) }
        }
    }
}
