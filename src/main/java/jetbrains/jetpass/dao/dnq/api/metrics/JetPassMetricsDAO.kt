/*
 * Serves read-only metrics. They are computed from the JVM management beans and store counts each
 * time allItems is read, and every write method throws DataAccessException. A separate method
 * writes a thread dump to the application's diagnostics folder.
 */
package jetbrains.jetpass.dao.dnq.api.metrics

import java.io.File
import java.lang.management.ManagementFactory

import jetbrains.jetpass.api.metrics.Metric
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.metrics.MetricsDAO
import jetbrains.jetpass.rest.dto.MetricJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.service.api.JetPass
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import mu.KLogging

/**
 * Metrics are computed when asked; they cannot be changed.
 */
class JetPassMetricsDAO : MetricsDAO {
    /**
     * Fetched through a SpringUtils delegate and used only by dumpDiagnostics.
     */
    private val jetPass: JetPass by SpringUtils.bean()

    override val allItems: Sequence<Metric>
        get() {
            // Heap figures come from the memory MXBean; max is -1 when the JVM defines no limit.
            val memory = ManagementFactory.getMemoryMXBean().heapMemoryUsage
            // Each pair becomes a MetricJSON whose id and name are both the key. Counts are Long,
            // so thread and entity counts are widened.
            return listOf("heapUsed" to memory.used, "heapMax" to memory.max, "threads" to ManagementFactory.getThreadMXBean().threadCount.toLong(),
                "uptime" to ManagementFactory.getRuntimeMXBean().uptime, "users" to Store.all<XdUser>().size.toLong(),
                "groups" to Store.all<XdUserGroup>().size.toLong(), "projects" to Store.all<XdProject>().size.toLong()
            ).map { (metric, count) -> MetricJSON().apply { id = metric; name = metric; value = count } }.asHubSequence()
        }

    /**
     * Rebuilds every metric, including the store counts, just to find one id.
     */
    override fun get(id: String): Metric? = allItems.firstOrNull { it.id == id }

    override fun create(item: Metric): Metric = throw DataAccessException("Metrics cannot be changed")

    override fun update(item: Metric, patch: Metric): Metric = throw DataAccessException("Metrics cannot be changed")

    override fun delete(item: Metric, successor: Metric?) = throw DataAccessException("Metrics cannot be changed")

    /**
     * Metrics have no stored entity, so the item resolves to itself.
     */
    override fun resolve(item: Metric): Any = item

    /** Writes a thread dump to the diagnostics folder and logs its path. */
    fun dumpDiagnostics() {
        // mkdirs creates the folder if missing. The millisecond timestamp gives each dump its own
        // file name.
        val dump = File(jetPass.diagnosticsFolder.apply { mkdirs() }, "threads-${System.currentTimeMillis()}.txt")
        // Includes locked monitors and synchronizers for every live thread, joined with no
        // separator since each ThreadInfo string ends in a newline.
        dump.writeText(ManagementFactory.getThreadMXBean().dumpAllThreads(true, true).joinToString("") { it.toString() })
        logger.info { "Thread dump written to ${dump.absolutePath}" }
    }

    companion object : KLogging()
}
