/*
 * Publishes resources at /resources through MutableDAOResource. Its only override narrows dao to
 * the JetPassResourceDAO taken from api, and all endpoints come from the base class.
 */
package jetbrains.jetpass.rest.api

import javax.ws.rs.Path

import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.security.ResourceDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.dto.ResourceJSON

@OAuth
@Path("/resources")
class ResourceDAOResource : MutableDAOResource<Resource, ResourceJSON, ResourceDAO>() {
    override val dao: JetPassResourceDAO get() = api.resourceDAO
}
