/*
 * Publishes project roles at /projectroles through the plain DAOResource base, unlike the
 * MutableDAOResource used by its siblings. The only override narrows dao to JetPassProjectRoleDAO.
 */
package jetbrains.jetpass.rest.api

import javax.ws.rs.Path

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.security.ProjectRoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRoleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.dto.ProjectRoleJSON

@OAuth
@Path("/projectroles")
class ProjectRoleDAOResource: DAOResource<ProjectRole, ProjectRoleJSON, ProjectRoleDAO>() {
  override val dao: JetPassProjectRoleDAO get() = api.projectRoleDAO
}
