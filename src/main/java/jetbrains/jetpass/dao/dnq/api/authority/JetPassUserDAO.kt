/*
 * User DAO over XdUser entities. Besides the generic field copy, create joins the new user to
 * auto-join groups, and both create and update copy the nested profile. The other methods add and
 * remove a user's keys, licenses, tokens, scopes and favorites, mostly through find, which throws
 * NotFoundException for an unknown id. The agreement methods act on the caller from
 * OAuthResourceFilter's security context.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.EndUserAgreementConsent
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.copyFields
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.dto.PermanentTokenJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicense
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRefreshToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import mu.KLogging

class JetPassUserDAO : JetPassEntityDAO<User>(XdUser::class.java), UserDAO {
    init {
        // "in" matches members of the group with that id; "team" matches users in the team of the
        // project with that id, and is false if the id is no project.
        queryFields<User>(
            "in" to { user, groupId -> user.groups.any { it.id == groupId } },
            "team" to { user, projectId -> (Store[projectId] as? XdProject)?.team?.users?.contains(user) == true })
    }

    /** A new user joins every group marked autoJoin. */
    override fun create(item: User): User = (super.create(item) as XdUser).also { user ->
        Store.all<XdUserGroup>().filter { it.autoJoin == true && !it.isAllUsers && user !in it.ownUsers }.forEach { it.ownUsers += user }
        // The line above skips all-users groups and groups already holding the user; the profile
        // is copied last because the generic field copy ignores it.
        copyProfile(item, user)
    }

    /**
     * A patch without a profile leaves the stored one as is.
     */
    override fun update(item: User, patch: User): User = super.update(item, patch).also { copyProfile(patch, resolve(item) as XdUser) }

    private fun copyProfile(patch: User, user: XdUser) {
        // A user with no profile gets a new XdProfile first; only non-null scalars of the sent
        // profile are written.
        patch.profile?.let { copyFields(it, user.profile ?: XdProfile().apply { user.profile = this }) }
    }

    /** There is no mail server: the invitation link is logged. */
    fun invite(email: String, baseUrl: String?): User = create(UserJSON().apply {
        login = email.substringBefore('@')
        this.email = email
    }).also { logger.info { "Invitation for $email: ${baseUrl ?: ""}/users/${it.id}" } }

    val guest: User? get() = XdRoots.guest

    /**
     * Keys keep insertion order; roles print as "role in project", e.g. "Admin in Site", and SSH
     * keys print by fingerprint.
     */
    fun getPersonalData(user: User): Map<String, Any?> = find<XdUser>(user).run {
        linkedMapOf("login" to login, "name" to name, "email" to email, "jabber" to jabber,
            "groups" to groups.map { it.name },
            "projectRoles" to projectRoles.map { "${it.role.name} in ${it.project.name}" },
            "sshPublicKeys" to sshPublicKeys.map { it.fingerPrint })
    }

    /** The first user stays and takes the others' groups, roles, details, keys and tokens. */
    fun merge(users: Iterable<User>, login: String?, name: String?, email: String?, jabber: String?, banned: Boolean?): User {
        // An entry that is the first user itself is skipped rather than deleted.
        val merged = mergeInto<XdUser>(users)
        // Only non-null arguments overwrite; a null keeps the merged user's value.
        login?.let { merged.login = it }
        name?.let { merged.name = it }
        email?.let { merged.email = it }
        jabber?.let { merged.jabber = it }
        banned?.let { merged.isBanned = it }
        return merged
    }

    private val caller: XdUser
        get() = OAuthResourceFilter.getSecurityContext()?.authorityHolder as? XdUser ?: throw DataAccessException("Operation is supported only for users")

    fun acceptEndUserAgreement(): EndUserAgreementConsent = XdRoots.endUserAgreement.let {
        // Stored as "major.minor", e.g. versions 2 and 1 give "2.1".
        caller.acceptedAgreement = "${it.majorVersion}.${it.minorVersion}"
        EndUserAgreementConsent(true, it.majorVersion, it.minorVersion)
    }

    fun revokeEndUserAgreementConsent() {
        caller.acceptedAgreement = null
    }

    /** The fingerprint is the MD5 of the decoded key blob, as colon-separated hex. */
    fun addSshPublicKey(userId: String, key: SshPublicKey): SshPublicKey {
        val blob = try {
            // The blob is the second whitespace-separated token of "type blob comment", or the
            // only token; blank data yields an empty blob.
            Base64.getDecoder().decode(key.data.orEmpty().trim().split(Regex("\\s+")).let { it.getOrNull(1) ?: it[0] })
        } catch (e: IllegalArgumentException) {
            // Invalid Base64 becomes null so it fails with the same error as an empty key.
            null
        }
        if (blob == null || blob.isEmpty()) throw DataAccessException("Invalid SSH public key")
        // Each of the 16 digest bytes prints as two lowercase hex digits, joined by colons.
        val fingerPrint = MessageDigest.getInstance("MD5").digest(blob).joinToString(":") { "%02x".format(it) }
        return XdSshPublicKey(find(userId), fingerPrint, key.data, key.comment)
    }

    fun removeSshPublicKey(userId: String, fingerPrint: String) {
        // Deletes every key of the user with that fingerprint; no match is not an error.
        find<XdUser>(userId).sshPublicKeys.filter { it.fingerPrint == fingerPrint }.forEach { Store.delete(it, null) }
    }

    fun addLicense(user: User, license: LicenseSettings): LicenseSettings = XdLicense(find(user)).apply { name = license.name }

    /**
     * Deletes with no successor; find throws NotFoundException when the id is not a license.
     */
    fun removeLicense(user: User, license: LicenseSettings) = Store.delete(find<XdLicense>(license), null)

    fun removeRefreshToken(user: User, token: RefreshToken) = Store.delete(find<XdRefreshToken>(token), null)

    fun removeApprovedScope(user: User, scope: ApprovedScope) = Store.delete(find<XdApprovedScope>(scope), null)

    /** The answer is the only place the secret is shown. */
    fun addPermanentToken(user: User, token: PermanentToken): PermanentToken {
        // The secret is a random UUID string made here.
        val created = XdPermanentToken(find(user), token.name, UUID.randomUUID().toString())
        return PermanentTokenJSON().apply {
            id = created.id
            name = created.name
            secret = created.token
        }
    }

    fun removePermanentToken(user: User, token: PermanentToken) = Store.delete(find<XdPermanentToken>(token), null)

    fun addFavoriteProject(user: User, project: Project): Project = find<XdProject>(project).also {
        // Adding a project already in the list leaves one entry.
        find<XdUser>(user).favoriteProjects.apply { if (it !in this) add(it) }
    }

    fun removeFavoriteProject(user: User, project: Project) {
        find<XdUser>(user).favoriteProjects.remove(find<XdProject>(project))
    }

    companion object : KLogging()
}
