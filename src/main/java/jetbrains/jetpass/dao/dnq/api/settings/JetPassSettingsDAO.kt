/*
 * Gives access to settings and holds the read check used by other DAOs. Security resolves the
 * current principal and its project roles from Spring beans; the project DAO uses its canRead to
 * decide visibility.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.settings.MigrationDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdMigration
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

class JetPassSettingsDAO {
    /**
     * Read from the roots each time rather than cached.
     */
    val backupSettings: BackupSettings get() = XdRoots.backupSettings

    val security = Security()

    /**
     * Root reads everything. Backup settings need the read-settings permission through a role in
     * the global project; a project needs a role in it or in the global project.
     */
    class Security {
        // Both beans come through SpringUtils delegates.
        private val principals: HubPrincipalManager by SpringUtils.bean()
        private val permissionCache: PermissionCache by SpringUtils.bean()

        fun canRead(item: Any): Boolean {
            // Root is allowed before the permission cache is asked.
            if (principals.isRoot) return true
            val roles = permissionCache.getProjectRoles(principals.principal)
            return when (item) {
                // The role reference is asserted non-null. Example: a caller whose only role is in
                // project P can read P but not project Q, and cannot read backup settings; any
                // other item is readable.
                XdRoots.backupSettings -> roles.any { role -> role.project === XdRoots.globalProject && role.role!!.permissions.any { it.key == "read-settings" } }
                is XdProject -> roles.any { it.project === item || it.project === XdRoots.globalProject }
                else -> true
            }
        }
    }
}

class JetPassMigrationDAO : JetPassEntityDAO<Migration>(XdMigration::class.java), MigrationDAO
