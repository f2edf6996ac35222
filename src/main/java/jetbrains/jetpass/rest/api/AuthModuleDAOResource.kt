/*
 * Serves REST access to authentication modules under /authmodules, with the generic create, read,
 * update and delete handling inherited from MutableDAOResource. Each module is reached through a
 * per-entity subresource, either by key or by URL, and that subresource holds a lazy resolver that
 * is called only when a handler needs the module. Module operations that go beyond the generic
 * ones call the narrowed JetPassAuthModuleDAO, and connection tests are passed to
 * Spring-registered plugins chosen by module type. The resource also estimates password strength,
 * which does not need any module.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.core.rest.client.json.PlainpasswordJSON
import jetbrains.jetpass.auth.module.dnq.rest.AuthModuleRestPlugin
import jetbrains.jetpass.dao.api.authority.AuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.CredentialsJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.PasswordStrengthJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.spring.SpringUtils

@OAuth
@Path("/authmodules")
class AuthModuleDAOResource : MutableDAOResource<AuthModule, AuthmoduleJSON, AuthModuleDAO>() {

    /**
     * Narrows the DAO type to JetPassAuthModuleDAO, which provides the resolve, getByUrl,
     * estimatePassword and auto-join calls used below. The getter reads it from api on every
     * access.
     */
    override val dao: JetPassAuthModuleDAO
        get() = api.authModuleDAO

    /**
     * Collects every Spring bean of the plugin type. The test endpoint searches this collection
     * for a plugin whose type matches the module.
     */
    private val plugins: Iterable<AuthModuleRestPlugin<AuthModule>> by SpringUtils.beansOfType(true, true)

    @OAuth
    inner class AuthModuleDAOEntitySubresource(resolve: () -> AuthModule) : MutableDAOEntitySubresource(resolve) {
        // Exposes one link named "AutoJoinGroup". Its children are the module's autoJoinGroups,
        // keyed by group id, and adding or removing a child is delegated to the DAO.
        override val links: List<LinkDAOSubresource<*, *>> = listOf(
                object : LinkDAOSubresource<UserGroup, UserGroupJSON>("AutoJoinGroup") {
                    override val linkDAO = object : LinkDAO<AuthModule, UserGroup, UserGroupJSON> {
                        override fun AuthModule.getChildren(request: HttpServletRequest) = autoJoinGroups

                        override fun UserGroup.getChildKey() = id

                        override fun AuthModule.addChild(child: UserGroup, request: HttpServletRequest): UserGroup {
                            // Hands back the same group it was given, after the DAO has recorded
                            // it as an auto-join group.
                            return child.also { dao.addAutoJoinGroup(this, child) }
                        }

                        override fun AuthModule.removeChild(child: UserGroup, request: HttpServletRequest) {
                            dao.removeAutoJoinGroup(this, child)
                        }
                    }
                }
        )

        @POST
        @Path("/resolve")
        @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
        fun resolve(@Context request: HttpServletRequest, requestBody: CredentialsJSON): DetailsJSON {
            return restDAOAction(request) {
                // The resolved details go through checkExists before being returned.
                checkExists(dao.resolve(resolveEntity(), requestBody.username, requestBody.password))
            }
        }

        @GET
        @Path("/test")
        @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
        fun test(@Context request: HttpServletRequest): Response {
            // Wrapped in lazy so the module is resolved at most once, and only when a plugin
            // filter runs. With no plugins registered the module is never resolved, so even an
            // unknown module gets the 404 fallback.
            val entity = lazy(resolveEntity)
            // the first plugin that supports the module's type answers the test request
            return plugins.asSequence().filter { it.type.isInstance(entity.value) }.map { it.test(entity.value, request) }.firstOrNull() ?: Response.status(Response.Status.NOT_FOUND).build()
        }
    }

    /**
     * The key is ignored here. The subresource depends only on the resolver lambda.
     */
    override fun createEntitySubResource(key: String, resolve: () -> AuthModule): AuthModuleDAOEntitySubresource {
        return AuthModuleDAOEntitySubresource(resolve)
    }

    @Path("/byurl/{url}")
    fun byURL(@PathParam("url") url: String): AuthModuleDAOResource.AuthModuleDAOEntitySubresource {
        // The lookup runs only when the subresource resolves its entity. An unknown URL then
        // raises NotFoundException, and the message names the type and the URL.
        return createEntitySubResource(url) { dao.getByUrl(url) ?: throw NotFoundException("$typeName with url=\"$url\" was not found") }
    }

    @POST
    @Path("/password/strength")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun estimatePassword(@Context request: HttpServletRequest,
                         @QueryParam("user") userId: String?,
                         @QueryParam("username") usernames: List<String>,
                         plainPassword: PlainpasswordJSON): PasswordStrengthJSON {
        return restDAOAction(request) {
            // The user is passed as a UserJSON that has only its id set, not as an entity loaded
            // from the DAO.
            val user: User? = if (userId != null) UserJSON().apply({ id = userId }) else null
            // A missing password value is estimated as an empty string. When no username query
            // parameters are given, usernames is an empty list.
            dao.estimatePassword(plainPassword.value ?: "", user, usernames)
        }
    }
}
