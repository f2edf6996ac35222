/*
 * Exposes metrics under /metrics as a DAOResource backed by the API's metrics DAO, names its
 * entity Metric in the resource metadata, and adds a POST endpoint that asks the DAO to dump
 * diagnostics. Query assistance is answered by UNSUPPORTED.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context

import jetbrains.jetpass.api.metrics.Metric
import jetbrains.jetpass.dao.api.metrics.MetricsDAO
import jetbrains.jetpass.dao.dnq.api.metrics.JetPassMetricsDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.dto.MetricJSON

@Path("/metrics")
@OAuth
class MetricsDAOResource : DAOResource<Metric, MetricJSON, MetricsDAO>() {
    override val dao: JetPassMetricsDAO
        get() = api.metricsDAO

    /**
     * Adjusts the inherited metadata object in place rather than building a new one, setting the
     * entity name on each read.
     */
    override val metaData: RootResourceMetaData get() = super.metaData.apply {
        entityName = "Metric"
    }

    @POST
    @Path("/dumpDiagnostics")
    @Produces("application/json;charset=UTF-8")
    fun dumpDiagnostics(@Context request: HttpServletRequest) = daoAction {
        dao.dumpDiagnostics()
    }

    override fun queryAssist(query: String?, caret: Int?, request: HttpServletRequest) = UNSUPPORTED()
}
