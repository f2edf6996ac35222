package jetbrains.jetpass.hosted

import java.util.Properties

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.dnq.XdMigration
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

/**
 * What the store holds at start: admin (the root token acts as it), guest, the global project and
 * its team, All Users, the core service with read-settings, System Admin granted to admin in the
 * global project, the password module, the features, and a migration record for the seed.
 */
fun seed() {
    XdRoots.allUsers = XdUserGroup(isAllUsers = true).apply { name = "All Users" }
    XdRoots.admin = XdUser().apply { login = "admin"; name = "Administrator" }
    XdRoots.guest = XdUser().apply { login = "guest"; name = "Guest"; isGuest = true }
    XdRoots.globalProject = XdGlobalProject().apply { key = "GLOBAL"; name = "Global" }
    XdProjectTeam(XdRoots.globalProject)
    val coreService = XdService().apply { key = "core"; name = "JetPass"; isTrusted = true }
    val readSettings = XdPermission().apply { key = "read-settings"; name = "Read settings"; service = coreService }
    val systemAdmin = XdRole().apply { key = "system-admin"; name = "System Admin"; permissions += readSettings }
    XdProjectRole(systemAdmin, XdRoots.globalProject, XdRoots.admin)
    XdPasswordAuthModule().apply { name = "Password"; url = "password" }
    Properties().apply { XdRoots::class.java.classLoader.getResourceAsStream("jetpass/features.properties")!!.use { load(it) } }
        .forEach { (feature, enabled) -> XdHubFeature().apply { key = feature.toString(); this.enabled = enabled.toString().toBoolean() } }
    XdMigration().apply { name = "seed" }
}
