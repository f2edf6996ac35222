/*
 * The DAO contract for dashboards, adding nothing to DAO.
 */
package jetbrains.jetpass.dao.api.dashboard

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.dao.api.DAO

interface DashboardDAO : DAO<Dashboard>
