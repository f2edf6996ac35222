/*
 * Keeps a user and the records attached to it as plain objects that implement the api interfaces.
 * Scalar fields live on the object itself. Every relation list on XdUser is recomputed on each
 * read and never cached. Groups and team membership come from scanning Store.all, and owned
 * records come from calling owned with the field that points back at the user.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.settings.LicenseSettings

class XdUser : XdEntity(), User {
    override var login: String? = null
    override var name: String? = null
    override var email: String? = null
    override var jabber: String? = null
    override var isBanned: Boolean = false
    override var isGuest: Boolean = false
    /**
     * A new user starts with an empty profile, not null.
     */
    override var profile: XdProfile? = XdProfile()
    /** The end-user agreement version ("major.minor") this user accepted. */
    var acceptedAgreement: String? = null
    override val favoriteProjects: MutableList<XdProject> = ArrayList()

    /**
     * A group counts when it is the all-users group or lists this user in ownUsers, so no stored
     * entry is needed for All Users membership.
     */
    override val groups: List<XdUserGroup> get() = Store.all<XdUserGroup>().filter { it.isAllUsers || this in it.ownUsers }
    override val details: List<XdUserDetails> get() = owned<XdUserDetails> { it.user }
    override val projectRoles: List<XdProjectRole> get() = owned<XdProjectRole> { it.owner }
    /**
     * Joins three sources in order: direct grants, grants each group reaches through its parent
     * chain, and grants of every project team whose users include this user. distinct drops a
     * grant reached by more than one route and keeps its first position.
     */
    override val transitiveProjectRoles: List<XdProjectRole>
        get() = (projectRoles + groups.flatMap { it.transitiveProjectRoles } +
                Store.all<XdProjectTeam>().filter { this in it.users }.flatMap { it.projectRoles }).distinct()
    override val sshPublicKeys: List<XdSshPublicKey> get() = owned<XdSshPublicKey> { it.user }
    override val licenses: List<XdLicense> get() = owned<XdLicense> { it.user }
    override val refreshTokens: List<XdRefreshToken> get() = owned<XdRefreshToken> { it.user }
    override val permanentTokens: List<XdPermanentToken> get() = owned<XdPermanentToken> { it.user }
    override val approvedScopes: List<XdApprovedScope> get() = owned<XdApprovedScope> { it.user }
}

class XdProfile : Profile {
    override var email: String? = null
    override var emailVerified: Boolean? = null
    override var locale: String? = null
    override var avatarUrl: String? = null
}

/**
 * All key fields are set at construction and cannot change afterwards.
 */
class XdSshPublicKey(val user: XdUser, override val fingerPrint: String, override val data: String?, override val comment: String?) : XdEntity(), SshPublicKey

class XdLicense(val user: XdUser) : XdEntity(), LicenseSettings {
    override var name: String? = null
}

class XdRefreshToken(val user: XdUser) : XdEntity(), RefreshToken {
    override var name: String? = null
}

class XdApprovedScope(val user: XdUser) : XdEntity(), ApprovedScope {
    override var name: String? = null
}

/**
 * The secret authenticates as the user; it is answered only when the token is made.
 */
class XdPermanentToken(val user: XdUser, override val name: String?, val token: String) : XdEntity(), PermanentToken {
    override val secret: String? get() = null
}
