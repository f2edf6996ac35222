/*
 * A Spring component holding one instance of each DAO implementation, all built when the container
 * is constructed. Callers reach a DAO through its property here, as PasswordAuthModuleRestPlugin
 * does with authModuleDAO, so renaming a property breaks them. Names are not uniform: some carry a
 * jetPass prefix.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDelegatingDAO
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.dashboard.JetPassDashboardDAO
import jetbrains.jetpass.dao.dnq.api.feature.JetPassFeatureDAO
import jetbrains.jetpass.dao.dnq.api.metrics.JetPassMetricsDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassPermissionDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassRoleDAO
import jetbrains.jetpass.dao.dnq.api.settings.JetPassMigrationDAO
import jetbrains.jetpass.dao.dnq.api.settings.JetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.api.ssl.JetPassCertificateDAO
import jetbrains.jetpass.dao.dnq.api.widget.JetPassWidgetDAO

import org.springframework.stereotype.Component

/**
 * Every DAO, under the name its callers use.
 */
@Component
class JetPassDAOContainer {
    /**
     * Building JetPassUserDAO runs its init, which registers the user query fields "in" and "team"
     * in QueryLanguage.fields.
     */
    val userDAO = JetPassUserDAO()
    val userGroupDAO = JetPassUserGroupDelegatingDAO()
    val projectTeamDAO = JetPassProjectTeamDAO()
    /**
     * Called jetPassProjectDAO while the other security DAOs have no prefix; callers must use that
     * name.
     */
    val jetPassProjectDAO = JetPassProjectDAO()
    val roleDAO = JetPassRoleDAO()
    val permissionDAO = JetPassPermissionDAO()
    val resourceDAO = JetPassResourceDAO()
    val projectRoleDAO = JetPassProjectRoleDAO()
    /**
     * JetPassServiceDAO is in this package, so it needs no import.
     */
    val serviceDAO = JetPassServiceDAO()
    val authModuleDAO = JetPassAuthModuleDAO()
    val userDetailsDAO = JetPassUserDetailsDAO()
    val certificateDAO = JetPassCertificateDAO()
    val jetPassFeatureDAO = JetPassFeatureDAO()
    val jetPassMigrationDAO = JetPassMigrationDAO()
    val jetPassWidgetDAO = JetPassWidgetDAO()
    val dashboardDAO = JetPassDashboardDAO()
    val metricsDAO = JetPassMetricsDAO()
    val jetPassSettingsDAO = JetPassSettingsDAO()
}
