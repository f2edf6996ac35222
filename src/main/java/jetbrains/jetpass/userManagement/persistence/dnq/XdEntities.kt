/*
 * Declares stored entity types that implement the api interfaces with plain mutable fields; each
 * one joins Store when it is built, through XdEntity.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.security.MessageDigest
import java.util.UUID

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.widget.Widget

open class XdAuthModule : XdEntity(), AuthModule {
    override var name: String? = null
    override var url: String? = null
    /**
     * On Store.delete with a successor, the successor also takes the groups in this list.
     */
    override val autoJoinGroups: MutableList<XdUserGroup> = ArrayList()
}

/**
 * The built-in module whose details hold a login and a password.
 */
class XdPasswordAuthModule : XdAuthModule()

/**
 * A user's login in an auth module. The password is kept only as a salted hash.
 */
class XdUserDetails : XdEntity(), UserDetails {
    /**
     * These must be set before they are read. Because they are non-null, deleting the user or
     * module without a successor makes Store.delete remove these details too.
     */
    override lateinit var user: XdUser
    override lateinit var authModule: XdAuthModule
    override var login: String? = null
    var revoked: Boolean = false
    /**
     * A random salt for each record that never changes, so the same password hashes differently in
     * different records.
     */
    private var salt: String = UUID.randomUUID().toString()
    var password: String? = null
        set(value) {
            // Keeps only the hash of salt plus password; setting null clears it.
            field = value?.let { hash(it) }
        }

    /**
     * SHA-256 over the salt followed by the UTF-8 password, written as lowercase hex with two
     * digits per byte, which gives 64 characters.
     */
    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Fails for revoked details and for a null password. It also fails when no password was ever
     * set, because the stored null never equals a hash.
     */
    fun authenticates(password: String?): Boolean = !revoked && password != null && this.password == hash(password)
}

class XdHubFeature : XdEntity(), HubFeature {
    override var key: String? = null
    override var enabled: Boolean? = false
}

class XdCertificate : XdEntity(), Certificate {
    override var name: String? = null
    override var data: String? = null
    override var disabled: Boolean? = false
    override var subject: String? = null
    override var expires: Long? = null
}

class XdWidget : XdEntity(), Widget {
    override var key: String? = null
    override var version: String? = null
    override var name: String? = null
    override var capabilities: List<String>? = null
    var archive: ByteArray? = null
}

class XdDashboard : XdEntity(), Dashboard {
    override var name: String? = null
    override var owner: XdUser? = null
    override var data: String? = null
    /**
     * Rebuilt on each read by scanning every stored permission for one whose dashboard is this
     * one.
     */
    override val permissions: List<XdDashboardPermission> get() = owned<XdDashboardPermission> { it.dashboard }
}

/**
 * The dashboard is fixed and non-null, so deleting it without a successor makes Store.delete
 * remove these permissions too.
 */
class XdDashboardPermission(val dashboard: XdDashboard) : XdEntity(), DashboardPermission {
    override var holder: AuthorityHolder? = null
    override var permission: String? = null
}

class XdMigration : XdEntity(), Migration {
    override var name: String? = null
}
