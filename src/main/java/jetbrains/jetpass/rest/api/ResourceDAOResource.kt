package jetbrains.jetpass.rest.api

import javax.ws.rs.Path

import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource

/**
 * OAuth-protected root at /resources, backed by api.resourceDAO.
 */
@OAuth
@Path("/resources")
class ResourceDAOResource : MutableDAOResource() {
    override fun getDao(): JetPassResourceDAO = api.resourceDAO
}
