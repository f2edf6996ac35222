/*
 * Three link sub-resources of the user resource: auth-module details, project roles granted
 * directly, and transitive project roles. Each supplies a LinkDAO whose children come straight
 * from a User property. Only the direct project roles accept writes, through grantRole and
 * revokeRole on the stored user. The other two reject add and remove with 405 through the
 * resource's UNSUPPORTED. Their URL paths follow from rel as LinkDAOSubresource derives them.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.dao.dnq.api.security.grantRole
import jetbrains.jetpass.dao.dnq.api.security.revokeRole
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/** The user's details in the auth modules; they are only listed here. */
fun DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.UserDetailLinkSubresource(resource: UserDAOResource, rel: String) =
    object : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<UserDetails, DetailsJSON>(rel) {
        // Details are keyed by their id for get and delete.
        override val linkDAO = object : LinkDAO<User, UserDetails, DetailsJSON> {
            override fun User.getChildren(request: HttpServletRequest) = this.details
            override fun UserDetails.getChildKey() = this.id
            // UNSUPPORTED returns Nothing, so add and remove on details always end in 405 Method
            // Not Allowed.
            override fun User.addChild(child: UserDetails, request: HttpServletRequest) = resource.UNSUPPORTED()
            override fun User.removeChild(child: UserDetails, request: HttpServletRequest) = resource.UNSUPPORTED()
        }
    }

/** Roles granted to the user itself in projects. */
fun DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.ProjectRoleLinkSubresource(resource: UserDAOResource, rel: String) =
    object : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<ProjectRole, ProjectRoleJSON>(rel) {
        override val linkDAO = object : LinkDAO<User, ProjectRole, ProjectRoleJSON> {
            override fun User.getChildren(request: HttpServletRequest) = this.projectRoles
            override fun ProjectRole.getChildKey() = this.id
            // The posted project role is granted to the stored user as it was read from the body.
            override fun User.addChild(child: ProjectRole, request: HttpServletRequest) = grantRole(find<XdUser>(this), child)
            // Revoking needs only the id of the resolved child role.
            override fun User.removeChild(child: ProjectRole, request: HttpServletRequest) = revokeRole(find<XdUser>(this), child.id)
        }
    }

/** The user's roles directly, through its groups and their parents, and through teams; read only. */
fun DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.TransitiveProjectRoleLinkSubresource(resource: UserDAOResource, rel: String) =
    object : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<ProjectRole, ProjectRoleJSON>(rel) {
        override val linkDAO = object : LinkDAO<User, ProjectRole, ProjectRoleJSON> {
            // A DELETE first resolves the child, so an unknown key gives 404. A known key gives
            // 405, even when the same role is also granted directly.
            override fun User.getChildren(request: HttpServletRequest) = this.transitiveProjectRoles
            override fun ProjectRole.getChildKey() = this.id
            override fun User.addChild(child: ProjectRole, request: HttpServletRequest) = resource.UNSUPPORTED()
            override fun User.removeChild(child: ProjectRole, request: HttpServletRequest) = resource.UNSUPPORTED()
        }
    }
