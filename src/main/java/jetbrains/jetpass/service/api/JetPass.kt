/*
 * Reads settings from system properties once, when the bean is built; folders not given sit under
 * dataFolder.
 */
package jetbrains.jetpass.service.api

import java.io.File
import java.util.UUID

import org.springframework.stereotype.Component

/**
 * The program's settings, read from Java system properties.
 */
@Component("jetPass")
class JetPass {
    val port: Int = Integer.getInteger("jetpass.port", 8080)
    val defaultTop: Int = Integer.getInteger("jetpass.defaultTop", 100)
    val rootTokenGiven: Boolean = System.getProperty("jetpass.root.token") != null
    /**
     * Without the property, a random UUID is made for each instance; rootTokenGiven tells the two
     * cases apart.
     */
    val rootToken: String = System.getProperty("jetpass.root.token") ?: UUID.randomUUID().toString()
    val dataFolder = File(System.getProperty("jetpass.data", "./jetpass-data"))
    /**
     * A set property wins; otherwise dataFolder/backups is used, just as widgets fall back to
     * dataFolder/widgets.
     */
    val backupFolder = File(System.getProperty("jetpass.backup.folder") ?: File(dataFolder, "backups").path)
    val widgetsRepository = File(System.getProperty("jetpass.widgets.repository") ?: File(dataFolder, "widgets").path)
    val diagnosticsFolder = File(dataFolder, "diagnostics")
    val euaText: String? = System.getProperty("jetpass.eua.text")
}
