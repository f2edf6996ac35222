/*
 * Imports dashboards in one transaction under the global lock. Each entry is passed to the
 * dashboard DAO's create, and each created entity is serialized with an empty field query, in list
 * order. A null dashboard list yields an empty result. If one create fails, the exception ends the
 * whole import.
 */
package jetbrains.jetpass.dashboard.bulkimport.imports

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.DashboardImportListJSON
import jetbrains.jetpass.rest.dto.DashboardImportResultJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

import org.springframework.stereotype.Component

@Component
class DashboardImportHandler {
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    /** Each dashboard is created; the answer lists what was imported. */
    fun import(list: DashboardImportListJSON): DashboardImportResultJSON = legacyTransactional {
        DashboardImportResultJSON().apply {
            dashboards = list.dashboards.orEmpty().map { asJSON(daoContainer.dashboardDAO.create(it), FieldQuery()) }
        }
    }
}
