package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.ProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.LinkSubresourceMetaData
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.addQueryParam
import jetbrains.jetpass.rest.api.resource.get
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON

@Path("/projectteams")
@OAuth
class ProjectTeamDAOResource: MutableDAOResource<ProjectTeam, ProjectTeamJSON, ProjectTeamDAO>("ProjectTeam") {

    override val dao: JetPassProjectTeamDAO
        get() = api.projectTeamDAO

    /**
     * The key is ignored; the entity comes only from resolve.
     */
    override fun createEntitySubResource(key: String, resolve: () -> ProjectTeam) =
        ProjectTeamDAOEntitySubresource(resolve)

    @OAuth
    inner class ProjectTeamDAOEntitySubresource(resolve: () -> ProjectTeam): MutableDAOEntitySubresource(resolve) {
        override val links: List<LinkDAOSubresource<out IdItem, *>> = listOf(
                object : LinkDAOSubresource<UserGroup, UserGroupJSON>("Group") {
                    override val linkDAO = object : LinkDAO<ProjectTeam, UserGroup, UserGroupJSON> {
                        override fun getChildren(parent: ProjectTeam, request: HttpServletRequest): Iterable<UserGroup> =
                                parent.groups
                        override fun findChild(parent: ProjectTeam, childKey: String, request: HttpServletRequest) =
                                api.userGroupDAO.allItems.query("team: {${parent.project.id}} and id: {$childKey}").first()
                        override fun getChildKey(child: UserGroup) =
                                child.id
                        override fun addChild(parent: ProjectTeam, child: UserGroup, request: HttpServletRequest) =
                                dao.includeGroup(parent.id, child.id)
                        override fun removeChild(parent: ProjectTeam, child: UserGroup, request: HttpServletRequest) =
                                dao.removeGroup(parent.id, child.id, request[KEEP_USERS])
                    }

                    override val metaData: LinkSubresourceMetaData
                        get() = super.metaData.apply {
                            // This adds the parameter to the inherited delete method description.
                            // The other links keep the default metadata.
                            deleteMethod.addQueryParam(KEEP_USERS)
                        }
                },
                object : LinkDAOSubresource<User, UserJSON>("User") {
                    override val linkDAO = object : LinkDAO<ProjectTeam, User, UserJSON> {
                        override fun getChildren(parent: ProjectTeam, request: HttpServletRequest): Iterable<User> =
                                parent.users
                        override fun findChild(parent: ProjectTeam, childKey: String, request: HttpServletRequest) =
                                api.userDAO.allItems.query("team: {${parent.project.id}} and id: {$childKey}").first()
                        override fun getChildKey(child: User) =
                                child.id
                        override fun addChild(parent: ProjectTeam, child: User, request: HttpServletRequest) =
                                dao.includeUser(parent.id, child.id)
                        override fun removeChild(parent: ProjectTeam, child: User, request: HttpServletRequest) =
                                dao.removeUser(parent.id, child.id)
                    }
                },
                object : LinkDAOSubresource<User, UserJSON>("OwnUser") {
                    // This link is exposed as "ownUsers" instead of the default name, so it is
                    // listed apart from the "User" link.
                    override val itemsPropertyName = "ownUsers"

                    override val linkDAO = object : LinkDAO<ProjectTeam, User, UserJSON> {
                        override fun getChildren(parent: ProjectTeam, request: HttpServletRequest): Iterable<User> =
                                parent.ownUsers
                        override fun findChild(parent: ProjectTeam, childKey: String, request: HttpServletRequest) =
                                api.userDAO.allItems.query("team: {${parent.project.id}} and id: {$childKey}").first()
                        override fun getChildKey(child: User) =
                                child.id
                        // Add and remove use the same includeUser and removeUser calls as the
                        // "User" link. Only the listing differs, since it reads ownUsers.
                        override fun addChild(parent: ProjectTeam, child: User, request: HttpServletRequest) =
                                dao.includeUser(parent.id, child.id)
                        override fun removeChild(parent: ProjectTeam, child: User, request: HttpServletRequest) =
                                dao.removeUser(parent.id, child.id)
                    }
                },
                object : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>("ProjectRole") {
                    // No findChild is overridden here, so a role is looked up by the LinkDAO
                    // default and not by a team-scoped query.
                    override val linkDAO = object : LinkDAO<ProjectTeam, ProjectRole, ProjectRoleJSON> {
                        override fun getChildren(parent: ProjectTeam, request: HttpServletRequest): Iterable<ProjectRole> =
                                parent.projectRoles
                        override fun getChildKey(child: ProjectRole) =
                                child.id
                        override fun addChild(parent: ProjectTeam, child: ProjectRole, request: HttpServletRequest) =
                                dao.addRole(parent.id, child)
                        override fun removeChild(parent: ProjectTeam, child: ProjectRole, request: HttpServletRequest) =
                                dao.removeRole(parent.id, child.id)
                    }
                }
        )

        // Teams cannot be deleted through this resource, and create at the bottom is refused as
        // well.
        override fun delete(successor: String?) = UNSUPPORTED()

        @POST
        @Path("/absorb")
        @Produces("application/json;charset=UTF-8")
        fun absorb(@Context request: HttpServletRequest,
                   @QueryParam("absorbMembers") absorbMembers: Boolean?,
                   groups: Array<UserGroupJSON>): ProjectTeamJSON =
             restDAOAction(request) { dao.absorbGroups(resolveEntity(), absorbMembers ?: false, groups.asIterable()) }
    }

    override fun create(request: HttpServletRequest, info: UriInfo, body: ProjectTeamJSON) = UNSUPPORTED()
}
