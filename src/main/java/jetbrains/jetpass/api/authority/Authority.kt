/*
 * Read-only shapes of the three kinds of authority holder (users, user groups and project teams)
 * and of the profile and SSH keys a user carries. Every holder has an id and an optional name.
 * Users and groups list both their own project roles and transitive ones, and groups nest through
 * parent and subgroups.
 */
package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.settings.LicenseSettings

interface AuthorityHolder : IdItem {
    val name: String?
}

interface User : AuthorityHolder {
    val login: String?
    val email: String?
    val jabber: String?
    val isBanned: Boolean
    val isGuest: Boolean
    val profile: Profile?
    val groups: Iterable<UserGroup>
    val details: Iterable<UserDetails>
    val projectRoles: Iterable<ProjectRole>
    val transitiveProjectRoles: Iterable<ProjectRole>
    val sshPublicKeys: Iterable<SshPublicKey>
    val licenses: Iterable<LicenseSettings>
    val refreshTokens: Iterable<RefreshToken>
    val permanentTokens: Iterable<PermanentToken>
    val approvedScopes: Iterable<ApprovedScope>
    val favoriteProjects: Iterable<Project>
}

interface UserGroup : AuthorityHolder {
    val description: String?
    val autoJoin: Boolean?
    val isAllUsers: Boolean
    val parent: UserGroup?
    val project: Project?
    val subgroups: Iterable<UserGroup>
    val users: Iterable<User>
    val projectRoles: Iterable<ProjectRole>
    val transitiveProjectRoles: Iterable<ProjectRole>
}

interface ProjectTeam : AuthorityHolder {
    val project: Project
    val users: Iterable<User>
    val ownUsers: Iterable<User>
    val groups: Iterable<UserGroup>
    val projectRoles: Iterable<ProjectRole>
}

interface SshPublicKey {
    /**
     * JetPassUserDAO fills it with the colon-separated MD5 hex of the decoded key and removes keys
     * by it.
     */
    val fingerPrint: String
    val data: String?
    val comment: String?
}

interface Profile {
    val email: String?
    val emailVerified: Boolean?
    val locale: String?
    val avatarUrl: String?
}
