/*
 * Serves services over a REST API under /services, behind OAuth, and takes its generic entity
 * handling from MutableDAOResource. Besides the inherited operations, it offers a header listing
 * and a "me" endpoint that describes the calling service. Requests for one service go through
 * ServiceDAOEntitySubresource. That class wires seven named link collections to paired add and
 * remove calls on the service DAO: project roles, resources, permissions, default roles,
 * header-visible groups, viewers and untrusted redirect URIs. Untrusted redirect URIs also get
 * accept and reject endpoints.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.dnq.api.JetPassServiceDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.api.metadata.LinkSubresourceMetaData
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.api.serialization.impl.asJSONList
import jetbrains.jetpass.rest.dto.AuthorityHolderJSON
import jetbrains.jetpass.rest.dto.HeaderItemJSON
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UntrustedRedirectURIJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path("/services") @OAuth
class ServiceDAOResource : MutableDAOResource<Service, ServiceJSON, ServiceDAO>() {
    /**
     * Narrowed to JetPassServiceDAO so the link methods below can call service-specific
     * operations. It is a getter with no backing field, so it reads api.serviceDAO again on every
     * access.
     */
    override val dao: JetPassServiceDAO
        get() = api.serviceDAO

    /**
     * The RequestFieldQuery built from the incoming request decides which fields of each header
     * item are serialized. The read runs inside legacyTransactional, which in turn runs inside
     * daoAction.
     */
    @GET @Path("/header") @Produces("application/json;charset=UTF-8") fun getHeader(@Context request: HttpServletRequest): List<HeaderItemJSON> = daoAction {
        legacyTransactional {
            dao.headerItems.asJSONList(RequestFieldQuery(request))
        }
    }

    @GET @Path("/me") @Produces("application/json;charset=UTF-8")
    fun me(@Context request: HttpServletRequest): ServiceJSON? {
        // Returns null when there is no security context or no authority holder. It also returns
        // null when the caller is some other kind of authority holder, such as a user, so only a
        // calling service gets a body.
        val holder = OAuthResourceFilter.getSecurityContext()?.authorityHolder ?: return null
        if (holder !is Service) return null
        return legacyTransactional {
            val fieldQuery = RequestFieldQuery(request)
            // Looks the caller up again by id inside the transaction so the full entity can be
            // serialized with the requested fields.
            val service = dao[holder.id]
            // If the DAO has no entity for that id, a minimal ServiceJSON is built from the holder
            // itself. It carries only id, key, name and trusted, and the field query is not
            // applied to it.
            service?.asJSON(fieldQuery) ?: ServiceJSON().apply {
                id = holder.id
                key = holder.key
                name = holder.name
                trusted = holder.isTrusted
            }
        }
    }

    /**
     * The key argument is not used. The subresource gets the entity only through the resolve
     * callback.
     */
    override fun createEntitySubResource(key: String, resolve: () -> Service): ServiceDAOEntitySubresource = ServiceDAOEntitySubresource(resolve)

    /**
     * Declared inner so the link objects can reach the outer dao property.
     */
    @OAuth inner class ServiceDAOEntitySubresource(resolve: () -> Service) : MutableDAOEntitySubresource(resolve) {
        // Each entry pairs a link name with a LinkDAO. getChildren lists a service's current
        // children, getChildKey gives the value that identifies one child within the link, and
        // addChild and removeChild delegate to the DAO.
        override val links: List<LinkDAOSubresource<*, *>> = listOf(
                object : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>("ProjectRole") {
                    override val linkDAO = object : LinkDAO<Service, ProjectRole, ProjectRoleJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.projectRoles
                        override fun ProjectRole.getChildKey() = this.id
                        // Adding passes the whole child object to the DAO, while removing passes
                        // only the child's id.
                        override fun Service.addChild(child: ProjectRole, request: HttpServletRequest) = dao.addRole(this.id, child)
                        override fun Service.removeChild(child: ProjectRole, request: HttpServletRequest) {
                            dao.removeRole(this.id, child.id)
                        }
                    }
                },
                object : LinkDAOSubresource<Resource, ResourceJSON>("Resource") {
                    override val linkDAO = object : LinkDAO<Service, Resource, ResourceJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.resources
                        override fun Resource.getChildKey() = this.id
                        override fun Service.addChild(child: Resource, request: HttpServletRequest) = dao.addResource(this.id, child)
                        override fun Service.removeChild(child: Resource, request: HttpServletRequest) {
                            dao.removeResource(this.id, child.id)
                        }
                    }
                },
                object : LinkDAOSubresource<Permission, PermissionJSON>("Permission") {
                    override val linkDAO = object : LinkDAO<Service, Permission, PermissionJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.permissions
                        override fun Permission.getChildKey() = this.id
                        override fun Service.addChild(child: Permission, request: HttpServletRequest) = dao.addPermission(this.id, child)
                        override fun Service.removeChild(child: Permission, request: HttpServletRequest) {
                            dao.removePermission(this.id, child.id)
                        }
                    }
                },
                object : LinkDAOSubresource<Role, RoleJSON>("DefaultRole") {
                    override val linkDAO = object : LinkDAO<Service, Role, RoleJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.defaultRoles
                        override fun Role.getChildKey() = this.id
                        override fun Service.addChild(child: Role, request: HttpServletRequest) = dao.addDefaultRole(this.id, child)
                        override fun Service.removeChild(child: Role, request: HttpServletRequest) {
                            dao.removeDefaultRole(this.id, child.id)
                        }
                    }
                },
                object : LinkDAOSubresource<UserGroup, UserGroupJSON>("HeaderVisibleGroup", true) {
                    override val linkDAO = object : LinkDAO<Service, UserGroup, UserGroupJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.headerVisibleGroups
                        override fun UserGroup.getChildKey() = this.id
                        // Unlike the other links, both add and remove here pass only the group's
                        // id.
                        override fun Service.addChild(child: UserGroup, request: HttpServletRequest) = dao.addHeaderVisibleGroup(this.id, child.id)
                        override fun Service.removeChild(child: UserGroup, request: HttpServletRequest) {
                            dao.removeHeaderVisibleGroup(this.id, child.id)
                        }
                    }
                },
                object : LinkDAOSubresource<AuthorityHolder, AuthorityHolderJSON>("Viewer") {
                    override val linkDAO = object : LinkDAO<Service, AuthorityHolder, AuthorityHolderJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.viewers
                        override fun AuthorityHolder.getChildKey() = this.id
                        override fun Service.addChild(child: AuthorityHolder, request: HttpServletRequest) = dao.addServiceViewer(this.id, child)
                        override fun Service.removeChild(child: AuthorityHolder, request: HttpServletRequest) {
                            // Viewers are removed by passing the whole authority holder, not its
                            // id.
                            dao.removeServiceViewer(this.id, child)
                        }
                    }
                },
                object : LinkDAOSubresource<UntrustedRedirectURI, UntrustedRedirectURIJSON>("UntrustedRedirectURI") {
                    override val linkDAO = object : LinkDAO<Service, UntrustedRedirectURI, UntrustedRedirectURIJSON> {
                        override fun Service.getChildren(request: HttpServletRequest) = this.untrustedRedirectUris
                        // Redirect URIs are identified by the URI string itself, so path segments
                        // for this link carry a URI rather than an id.
                        override fun UntrustedRedirectURI.getChildKey() = this.redirectURI
                        // The DAO receives the service object itself here rather than its id.
                        override fun Service.addChild(child: UntrustedRedirectURI, request: HttpServletRequest) = dao.addUntrustedRedirectURI(this, child)
                        override fun Service.removeChild(child: UntrustedRedirectURI, request: HttpServletRequest) {
                            // Removing an untrusted redirect URI is carried out as a rejection, so
                            // a DELETE on the link and the /reject endpoint both end in
                            // rejectUntrustedRedirectURI.
                            dao.rejectUntrustedRedirectURI(this, child)
                        }
                    }

                    // Rebuilt from super.metaData on every read. first throws
                    // NoSuchElementException if the base metadata lists no operation named
                    // "accept".
                    override val metaData: LinkSubresourceMetaData get() {
                        val metaData = super.metaData
                        // The "accept" operation returns no response body
                        val acceptOperation = metaData.operations.first { it.name == "accept" }
                        acceptOperation.responseBodyType = null
                        return metaData
                    }

                    // The regex .+ lets the captured redirect URI span slashes: for a path
                    // "a/b/accept" under this link, redirectURI is "a/b".
                    @POST @OAuth @Path("/{redirectURI:.+}/accept") @Produces("application/json;charset=UTF-8")
                    fun acceptRedirectURI(@PathParam("redirectURI") redirectURI: String, @Context request: HttpServletRequest): Response {
                        // The value of daoAction is discarded. If no exception is thrown, the
                        // endpoint always answers 200 with an empty body, which matches the
                        // metadata change above.
                        daoAction {
                            val service = resolveEntity()
                            // The service must be resolved first, because the child is looked up
                            // among that service's redirect URIs by its URI string.
                            val uRedirectURI = resolveChild(service, redirectURI, request)
                            dao.acceptUntrustedRedirectURI(service, uRedirectURI)
                        }
                        return Response.ok().build()
                    }

                    @DELETE @OAuth @Path("/{redirectURI:.+}/reject") @Produces("application/json;charset=UTF-8")
                    fun rejectRedirectURI(@PathParam("redirectURI") redirectURI: String, @Context request: HttpServletRequest): Response {
                        // Goes through the inherited deleteElement, which reaches removeChild
                        // above and so rejects the URI through the DAO.
                        return deleteElement(redirectURI, request)
                    }
                }
        )
    }
}
