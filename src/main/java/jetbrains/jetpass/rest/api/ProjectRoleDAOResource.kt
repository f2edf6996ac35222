package jetbrains.jetpass.rest.api

import javax.ws.rs.Path

import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRoleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.DAOResource

/**
 * Extends DAOResource, not MutableDAOResource like the other roots.
 */
@OAuth
@Path("/projectroles")
class ProjectRoleDAOResource: DAOResource() {
  override fun getDao(): JetPassProjectRoleDAO = api.projectRoleDAO
}
