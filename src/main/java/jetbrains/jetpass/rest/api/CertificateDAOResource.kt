/*
 * Serves REST access to certificates under /certificates through the generic MutableDAOResource
 * handling. It changes only the list operation, so that listing takes a "disabled" boolean query
 * parameter and forwards its value to the DAO. The resource metadata advertises the same
 * parameter.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Path

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.api.ssl.CertificateDAO
import jetbrains.jetpass.dao.dnq.api.ssl.JetPassCertificateDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.resource.BooleanQueryParam
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.addQueryParam
import jetbrains.jetpass.rest.api.resource.get
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.jetpass.sequence.Sequence

/**
 * A single shared parameter object, used both to read the request and to describe it in the
 * metadata, so the two cannot drift apart.
 */
private val DISABLED_PARAM = BooleanQueryParam("disabled")

@OAuth
@Path("/certificates")
class CertificateDAOResource : MutableDAOResource<Certificate, CertificateJSON, CertificateDAO>() {

    override val dao: JetPassCertificateDAO
        get() = api.certificateDAO

    override fun CertificateDAO.getAll(request: HttpServletRequest): Sequence<Certificate> {
        // Forwards the parsed "disabled" value from the request to getAllItems.
        return getAllItems(request[DISABLED_PARAM])
    }

    override val metaData: RootResourceMetaData
        get() = super.metaData.apply { getAllMethod.addQueryParam(DISABLED_PARAM) }
}
