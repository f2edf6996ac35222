/*
 * Adds a guest dashboard lookup and permission editing to the generic dashboard DAO. A permission
 * is created attached to a dashboard and then filled from the given object by copyFields. Updates
 * copy a patch onto the stored permission, and removal deletes it with no successor.
 */
package jetbrains.jetpass.dao.dnq.api.dashboard

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.dao.api.dashboard.DashboardDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.copyFields
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

class JetPassDashboardDAO : JetPassEntityDAO<Dashboard>(XdDashboard::class.java), DashboardDAO {
    /** The guest user's dashboard. */
    val guestDashboard: Dashboard? get() = Store.all<XdDashboard>().firstOrNull { it.owner === XdRoots.guest }

    /**
     * The permission is created for the stored dashboard before its fields are copied in.
     */
    fun addPermission(dashboard: Dashboard, permission: DashboardPermission): DashboardPermission =
        XdDashboardPermission(find(dashboard)).also {
            // If copying fails with a RuntimeException, the half-filled permission is deleted and
            // the error is rethrown, so no blank permission stays attached.
            try {
                copyFields(permission, it)
            } catch (e: RuntimeException) {
                Store.delete(it, null)
                throw e
            }
        }

    fun removePermission(dashboard: Dashboard, permission: DashboardPermission) = Store.delete(find<XdDashboardPermission>(permission), null)

    /**
     * Only the fields that copyFields takes from the patch change on the stored permission.
     */
    fun updatePermission(dashboard: Dashboard, permission: DashboardPermission, patch: DashboardPermission) =
        copyFields(patch, find<XdDashboardPermission>(permission))
}
