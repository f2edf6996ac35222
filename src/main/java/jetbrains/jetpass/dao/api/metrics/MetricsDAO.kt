/*
 * The DAO contract for metrics, adding nothing to DAO.
 */
package jetbrains.jetpass.dao.api.metrics

import jetbrains.jetpass.api.metrics.Metric
import jetbrains.jetpass.dao.api.DAO

interface MetricsDAO : DAO<Metric>
