/*
 * Takes a POSTed JSON list of dashboards, passes it to the Spring-provided DashboardImportHandler
 * and returns the handler's import result as UTF-8 JSON.
 */
package jetbrains.jetpass.rest.api.dashboard

import javax.ws.rs.POST
import javax.ws.rs.Produces
import jetbrains.jetpass.dashboard.bulkimport.imports.DashboardImportHandler
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.dto.DashboardImportListJSON
import jetbrains.jetpass.rest.dto.DashboardImportResultJSON
import jetbrains.jetpass.spring.SpringUtils

@OAuth
class DashboardImportSubresource {

    private val dashboardImportHandler: DashboardImportHandler by SpringUtils.bean()

    @POST
    @Produces("application/json;charset=UTF-8")
    fun bulkImport(dashboardsList: DashboardImportListJSON): DashboardImportResultJSON
            = dashboardImportHandler.import(dashboardsList)

}
