/*
 * Exposes hub features under /hubfeatures as a mutable DAO resource backed by the container's
 * feature DAO, with creation and deletion both answered by UNSUPPORTED. An extra GET endpoint
 * reports which of the requested feature keys are enabled. The dao property reads the feature DAO
 * from the bean-provided container on each access.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.dao.api.feature.HubFeatureDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.feature.JetPassFeatureDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.dto.EnabledFeaturesJSON
import jetbrains.jetpass.rest.dto.HubFeatureJSON

@Path("/hubfeatures")
@OAuth(ignoreEUConsent = true)
class HubFeatureDAOResource : MutableDAOResource<HubFeature, HubFeatureJSON, HubFeatureDAO>() {
    val daoContainer: JetPassDAOContainer by bean()

    override val dao: JetPassFeatureDAO
        get() = daoContainer.jetPassFeatureDAO

    /**
     * The key is not used; the subresource is built only from the resolver.
     */
    public override fun createEntitySubResource(key: String, resolve: () -> HubFeature): HubFeatureDAOResource.HubFeatureDAOEntitySubresource {
        return HubFeatureDAOEntitySubresource(resolve)
    }

    override fun create(request: HttpServletRequest, info: UriInfo, body: HubFeatureJSON) = UNSUPPORTED()

    @GET
    @Path("/enabled")
    @Produces("application/json;charset=UTF-8")
    fun getEnabled(@QueryParam("key") key: List<String>,
                   @Context request: HttpServletRequest): EnabledFeaturesJSON = daoAction {
        EnabledFeaturesJSON().apply {
            enabled = key.asSequence()
                    .filter { dao.isEnabled(it) }
                    .toList()
        }
    }

    @OAuth(ignoreEUConsent = true)
    inner class HubFeatureDAOEntitySubresource(resolve: () -> HubFeature) : MutableDAOEntitySubresource(resolve) {
        override fun delete(successor: String?) = UNSUPPORTED()
    }
}
