/*
 * Publishes projects at /projects on top of MutableDAOResource. Listing is filtered by an archived
 * flag, and extra endpoints return the global project and merge several projects into one. Each
 * project entity gets a subresource that exposes its team, three link collections (resources,
 * teams keyed by role, and read-only transitive roles) and an icon endpoint. The icon endpoint
 * answers If-None-Match with 304 and otherwise serves an uploaded, URI-based or generated SVG
 * icon. The link implementations call the project DAO by project id, and the team-facing ones wrap
 * results in FilteringTeam with the current request.
 */
package jetbrains.jetpass.rest.api

import com.intellij.hub.core.data.uri.DataURI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.avatar.ProjectIconGenerator
import jetbrains.jetpass.avatar.ProjectIconGenerator.Size
import jetbrains.jetpass.dao.api.security.ProjectDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.resource.BooleanQueryParam
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.addQueryParam
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.get
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.common.etag
import jetbrains.jetpass.rest.common.ifNoneMatch
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.TeamJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

/**
 * This single parameter object is both read by getAll and added to the getAll metadata, so the
 * documented parameter and the one actually read cannot drift apart.
 */
private val ARCHIVED_PARAM = BooleanQueryParam("archived")
/**
 * Declared at file level and used only by getIcon to resolve the project entity through runAsRoot.
 */
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean<HubPrincipalManager>()

@Path("/projects")
@OAuth
class ProjectDAOResource : MutableDAOResource<Project, ProjectJSON, ProjectDAO>() {
    // The archived value read from the request is passed straight to getAllItems, which does the
    // filtering.
    override fun ProjectDAO.getAll(request: HttpServletRequest): Sequence<Project> = getAllItems(request[ARCHIVED_PARAM])

    override val dao: JetPassProjectDAO
        get() = api.jetPassProjectDAO

    @GET
    @Path("/global")
    @Produces("application/json;charset=UTF-8")
    fun getGlobal(@Context request: HttpServletRequest): ProjectJSON = restDAOAction(request) { dao.global ?: throw NotFoundException("Access to the Global project is restricted") }

    @POST
    @Path("/merge")
    @Produces("application/json;charset=UTF-8")
    fun merge(@Context request: HttpServletRequest,@QueryParam("key") key: String?, @QueryParam("name") name: String?, @QueryParam("description") description: String?, @QueryParam("archived") archived: Boolean?, @QueryParam("owner") ownerId: String?, projects: Array<ProjectJSON>): ProjectJSON = restDAOAction(request) {
        // The owner id is resolved through api.userDAO.get only when present; a missing owner
        // parameter passes null to dao.merge. The other scalar parameters are forwarded as-is and
        // may also be null.
        dao.merge(projects.asIterable(), key, name, description, archived, ownerId?.let(api.userDAO::get))
    }

    // Each read of this property starts from a fresh super.metaData and adds the archived
    // parameter to the get-all method.
    override val metaData: RootResourceMetaData get() = super.metaData.apply {
        getAllMethod.addQueryParam(ARCHIVED_PARAM)
    }

    // The key is not used; the subresource resolves the project lazily through the resolve
    // function.
    override fun createEntitySubResource(key: String, resolve: () -> Project) = ProjectDAOEntitySubresource(resolve)

    @OAuth
    inner class ProjectDAOEntitySubresource(resolve: () -> Project) : MutableDAOEntitySubresource(resolve) {

        @Path("/team")
        fun getTeam(): ProjectTeamDAOResource.ProjectTeamDAOEntitySubresource = ProjectTeamDAOResource().apply {
            providers = this@ProjectDAOResource.providers
        }.ProjectTeamDAOEntitySubresource { resolveEntity().team }

        // Link collections are indexed by child key. The Team link below keys teams by role id, so
        // getTeam, findChild and getChildKey must agree on that key.
        override val links: List<LinkDAOSubresource<*, *>> = listOf(
            object : LinkDAOSubresource<Resource, ResourceJSON>("Resource") {

                override val linkDAO: LinkDAO<Project, Resource, ResourceJSON> = object : LinkDAO<Project, Resource, ResourceJSON> {
                    override fun Project.getChildren(request: HttpServletRequest): Iterable<Resource> = resources

                    override fun Resource.getChildKey() = id

                    // The resource is attached by ids and the same child object is returned
                    // unchanged.
                    override fun Project.addChild(child: Resource, request: HttpServletRequest): Resource = child.also { dao.addResource(this.id, child.id) }

                    override fun Project.removeChild(child: Resource, request: HttpServletRequest) = dao.removeResource(this.id, child.id)
                }
            },
            object : LinkDAOSubresource<Team, TeamJSON>("Team", true) {
                override val linkDAO: LinkDAO<Project, Team, TeamJSON> = object : LinkDAO<Project, Team, TeamJSON> {
                    // Every team is wrapped in FilteringTeam with the current request; findChild,
                    // addChild and getWhole do the same, so all team results pass through one
                    // wrapper.
                    override fun Project.getChildren(request: HttpServletRequest): Sequence<FilteringTeam> = dao.getTeams(id).map { FilteringTeam(it, request) }

                    // childKey is the role id produced by getChildKey. For example, a team whose
                    // role id is "r1" is found under the key "r1".
                    override fun Project.findChild(childKey: String, request: HttpServletRequest): Team? = FilteringTeam(dao.getTeam(id, childKey), request)

                    // The non-null assertion throws NullPointerException for a team that has no
                    // role.
                    override fun Team.getChildKey() = role!!.id

                    override fun Project.addChild(child: Team, request: HttpServletRequest): FilteringTeam = FilteringTeam(dao.addTeam(id, child), request)

                    // Teams can be listed and added here but not removed through this link.
                    override fun Project.removeChild(child: Team, request: HttpServletRequest) = UNSUPPORTED()
                }

                @GET
                @Path("/whole")
                @Produces("application/json;charset=UTF-8")
                @OAuth
                fun getWhole(@Context request: HttpServletRequest): TeamJSON = restDAOAction(request) {
                    // The whole team is read for the resolved project's id and wrapped like the
                    // other team results.
                    FilteringTeam(dao.getWholeTeam(resolveEntity().id), request)
                }
            },
            object : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>("TransitiveProjectRole") {

                override val linkDAO: LinkDAO<Project, ProjectRole, ProjectRoleJSON> = object : LinkDAO<Project, ProjectRole, ProjectRoleJSON> {
                    // Transitive roles are only readable: adding and removing both fall to
                    // UNSUPPORTED.
                    override fun Project.getChildren(request: HttpServletRequest): Iterable<ProjectRole> = transitiveProjectRoles

                    override fun ProjectRole.getChildKey() = id

                    override fun Project.addChild(child: ProjectRole, request: HttpServletRequest) = UNSUPPORTED()

                    override fun Project.removeChild(child: ProjectRole, request: HttpServletRequest) = UNSUPPORTED()
                }
            }
        )

        @Path("/icon")
        @GET
        @Produces("*/*")
        fun getIcon(@QueryParam("size") size: Int?, @QueryParam("dpr") dpr: Double?, @QueryParam("default") requiredDefault: Boolean?, @Context request: HttpServletRequest): Response {
            // The project is resolved through runAsRoot rather than directly. It is then resolved
            // again inside the transaction as an XdProject; any other implementation fails the
            // cast.
            val project = hubPrincipalManager.runAsRoot(resolveEntity)
            return daoAction {
                legacyTransactional {
                    (dao.resolve(project) as XdProject).run {
                        val iconId = icon?.xdId
                        // the uploaded icon's id, or "default" when a generated icon is served
                        val etag = iconId.takeIf { requiredDefault != true } ?: "default"
                        // A matching If-None-Match returns 304 before any icon bytes are read or
                        // generated. For example, a request with default=true and If-None-Match
                        // "default" gets 304.
                        if (request.ifNoneMatch == etag) {
                            Response.notModified().build()
                        } else {
                            // The global project is always served from its iconURI, ignoring size,
                            // dpr and default. Any other project gets its uploaded icon unless
                            // default=true, and otherwise a generated SVG.
                            val image: DataURI = if (this is XdGlobalProject) DataURI(iconURI) else (
                                    icon?.takeIf { requiredDefault != true }?.run {
                                        DataURI(mimeType, content.readBytes())
                                    } ?: with(ProjectIconGenerator) {
                                        // Size is approximated to a generator Size and defaults to
                                        // S48 when absent; dpr defaults to 2.0. With neither
                                        // parameter given, the icon is generated at S48 and 2.0.
                                        generateIcon(key, name, size?.let(Size.Companion::approximate) ?: Size.S48, dpr ?: 2.0)
                                                .run { DataURI("image/svg+xml", this) }
                                    }
                            )
                            // The same etag used in the If-None-Match comparison is attached to
                            // the response, so the client's next request can get a 304.
                            Response.ok(image.content, image.mimeType).etag(etag).build()
                        }
                    }
                }
            }
        }
    }
}
