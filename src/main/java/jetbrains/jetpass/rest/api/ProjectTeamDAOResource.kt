/*
 * Publishes project teams at /projectteams. It is also used as the team subresource of a project.
 * Creating and deleting teams is refused, so teams are changed only through their entity
 * subresource. There, link collections for groups, users, own users and project roles map list,
 * find, add and remove onto calls to the team DAO or to group and user queries. Group and user
 * lookups are scoped to the team's project through a query string. An absorb endpoint merges user
 * groups into the team.
 */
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
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.ProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.LinkSubresourceMetaData
import jetbrains.jetpass.rest.api.resource.BooleanQueryParam
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.addQueryParam
import jetbrains.jetpass.rest.api.resource.get
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON

/**
 * This one object is read when a group is removed and advertised in the Group link's delete
 * metadata, so both stay in step.
 */
private val KEEP_USERS = BooleanQueryParam("keepUsers")

@Path("/projectteams")
@OAuth
class ProjectTeamDAOResource: MutableDAOResource<ProjectTeam, ProjectTeamJSON, ProjectTeamDAO>("ProjectTeam") {

    override val dao: JetPassProjectTeamDAO
        get() = api.projectTeamDAO

    // The key is not used; the team is resolved lazily through resolve.
    override fun createEntitySubResource(key: String, resolve: () -> ProjectTeam) =
        ProjectTeamDAOEntitySubresource(resolve)

    @OAuth
    inner class ProjectTeamDAOEntitySubresource(resolve: () -> ProjectTeam): MutableDAOEntitySubresource(resolve) {
        override val links: List<LinkDAOSubresource<out IdItem, *>> = listOf(
                object : LinkDAOSubresource<UserGroup, UserGroupJSON>("Group") {
                    override val linkDAO = object : LinkDAO<ProjectTeam, UserGroup, UserGroupJSON> {
                        override fun ProjectTeam.getChildren(request: HttpServletRequest): Iterable<UserGroup> =
                                this.groups
                        override fun ProjectTeam.findChild(childKey: String, request: HttpServletRequest) =
                                api.userGroupDAO.allItems.query("team: {${this.project.id}} and id: {$childKey}").first()
                        override fun UserGroup.getChildKey() =
                                this.id
                        override fun ProjectTeam.addChild(child: UserGroup, request: HttpServletRequest) =
                                dao.includeGroup(this.id, child.id)
                        override fun ProjectTeam.removeChild(child: UserGroup, request: HttpServletRequest) =
                                dao.removeGroup(this.id, child.id, request[KEEP_USERS])
                    }

                    // Each read builds on a fresh super.metaData and adds keepUsers to the delete
                    // method, matching the parameter read in removeChild.
                    override val metaData: LinkSubresourceMetaData
                        get() = super.metaData.apply {
                            deleteMethod.addQueryParam(KEEP_USERS)
                        }
                },
                object : LinkDAOSubresource<User, UserJSON>("User") {
                    override val linkDAO = object : LinkDAO<ProjectTeam, User, UserJSON> {
                        override fun ProjectTeam.getChildren(request: HttpServletRequest): Iterable<User> =
                                this.users
                        override fun ProjectTeam.findChild(childKey: String, request: HttpServletRequest) =
                                api.userDAO.allItems.query("team: {${this.project.id}} and id: {$childKey}").first()
                        override fun User.getChildKey() =
                                this.id
                        override fun ProjectTeam.addChild(child: User, request: HttpServletRequest) =
                                dao.includeUser(this.id, child.id)
                        override fun ProjectTeam.removeChild(child: User, request: HttpServletRequest) =
                                dao.removeUser(this.id, child.id)
                    }
                },
                object : LinkDAOSubresource<User, UserJSON>("OwnUser") {
                    // This property name is overridden so the list is published as ownUsers and
                    // not under the default derived from "OwnUser".
                    override val itemsPropertyName = "ownUsers"

                    override val linkDAO = object : LinkDAO<ProjectTeam, User, UserJSON> {
                        override fun ProjectTeam.getChildren(request: HttpServletRequest): Iterable<User> =
                                this.ownUsers
                        override fun ProjectTeam.findChild(childKey: String, request: HttpServletRequest) =
                                api.userDAO.allItems.query("team: {${this.project.id}} and id: {$childKey}").first()
                        override fun User.getChildKey() =
                                this.id
                        override fun ProjectTeam.addChild(child: User, request: HttpServletRequest) =
                                dao.includeUser(this.id, child.id)
                        override fun ProjectTeam.removeChild(child: User, request: HttpServletRequest) =
                                dao.removeUser(this.id, child.id)
                    }
                },
                object : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>("ProjectRole") {
                    // No findChild is overridden here, so lookup by key falls to the LinkDAO
                    // default. addRole receives the whole role, while removeRole receives only its
                    // id.
                    override val linkDAO = object : LinkDAO<ProjectTeam, ProjectRole, ProjectRoleJSON> {
                        override fun ProjectTeam.getChildren(request: HttpServletRequest): Iterable<ProjectRole> =
                                this.projectRoles
                        override fun ProjectRole.getChildKey() =
                                this.id
                        override fun ProjectTeam.addChild(child: ProjectRole, request: HttpServletRequest) =
                                dao.addRole(this.id, child)
                        override fun ProjectTeam.removeChild(child: ProjectRole, request: HttpServletRequest) =
                                dao.removeRole(this.id, child.id)
                    }
                }
        )

        // Teams cannot be deleted through this subresource, whatever successor is given.
        override fun delete(successor: String?) = UNSUPPORTED()

        @POST
        @Path("/absorb")
        @Produces("application/json;charset=UTF-8")
        fun absorb(@Context request: HttpServletRequest,
                   @QueryParam("absorbMembers") absorbMembers: Boolean?,
                   groups: Array<UserGroupJSON>): ProjectTeamJSON =
             restDAOAction(request) { dao.absorbGroups(resolveEntity(), absorbMembers ?: false, groups.asIterable()) }
    }

    // Posting a new team is refused, so teams are never created through /projectteams.
    override fun create(request: HttpServletRequest, info: UriInfo, body: ProjectTeamJSON) = UNSUPPORTED()
}
