package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.File

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.service.api.JetPass
import jetbrains.jetpass.spring.SpringUtils

/**
 * The single roots of the store, made by the seed at start.
 */
object XdRoots {
    private val jetPass: JetPass by SpringUtils.bean()
    lateinit var admin: XdUser
    lateinit var guest: XdUser
    lateinit var allUsers: XdUserGroup
    lateinit var globalProject: XdGlobalProject

    /** Backups are the files left in the backup folder. */
    val backupSettings = object : BackupSettings {
        override val resolvedBackupFolder: String get() = jetPass.backupFolder.path
        override val status: BackupSettings.Status
            get() = BackupSettings.Status(false, File(resolvedBackupFolder).listFiles()?.filter { it.isFile }?.map { BackupSettings.Data(it.name, it.length()) })
    }

    /** Enabled, and required for REST, when an agreement text is set; its version is 1.0. */
    val endUserAgreement: EndUserAgreement
        get() = EndUserAgreement(jetPass.euaText != null, jetPass.euaText, 1, 0, jetPass.euaText != null, null)
}
