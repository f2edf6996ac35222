/*
 * Mutable JSON classes that implement the domain interfaces, so a serializer can fill one through
 * its setters and the result can stand wherever the interface is expected. Relations point at
 * other JSON classes rather than domain types, so a nested value can be filled by its own
 * serializer. Some classes implement no interface and only collect request or answer fields. A
 * value the serializer never sets keeps the default given here: null, an empty list, or the
 * initial id.
 */
package jetbrains.jetpass.rest.dto

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.api.metrics.Metric
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.widget.Widget

/**
 * Open, so that the user, group, project team and service JSON classes share its id and name.
 */
open class AuthorityHolderJSON : AuthorityHolder {
    /**
     * id is non-null in the interface, so it needs an initial value. A null source value makes the
     * serializer skip the setter, leaving this value in place.
     */
    override var id: String = ""
    override var name: String? = null
}

class UserJSON : AuthorityHolderJSON(), User {
    override var login: String? = null
    override var email: String? = null
    override var jabber: String? = null
    /**
     * banned has a setter and isBanned a getter. Under the field-name rule both are named
     * "banned", so the source's isBanned is written through setBanned.
     */
    var banned: Boolean? = null
    var guest: Boolean? = null
    /**
     * A null banned counts as false; the same holds for guest below.
     */
    override val isBanned: Boolean get() = banned == true
    override val isGuest: Boolean get() = guest == true
    override var profile: ProfileJSON? = null
    /**
     * Lists start empty, so a list the serializer leaves unset reads as empty rather than null.
     */
    override var groups: List<UserGroupJSON> = emptyList()
    override var details: List<DetailsJSON> = emptyList()
    override var projectRoles: List<ProjectRoleJSON> = emptyList()
    override var transitiveProjectRoles: List<ProjectRoleJSON> = emptyList()
    override var sshPublicKeys: List<SshPublicKeyJSON> = emptyList()
    override var licenses: List<LicenseJSON> = emptyList()
    override var refreshTokens: List<RefreshTokenJSON> = emptyList()
    override var permanentTokens: List<PermanentTokenJSON> = emptyList()
    override var approvedScopes: List<ApprovedScopeJSON> = emptyList()
    override var favoriteProjects: List<ProjectJSON> = emptyList()
}

class UserGroupJSON : AuthorityHolderJSON(), UserGroup {
    override var description: String? = null
    override var autoJoin: Boolean? = null
    /**
     * Same pairing as UserJSON.banned: the source's isAllUsers fills allUsers, and a null counts
     * as false.
     */
    var allUsers: Boolean? = null
    override val isAllUsers: Boolean get() = allUsers == true
    override var parent: UserGroupJSON? = null
    override var project: ProjectJSON? = null
    override var subgroups: List<UserGroupJSON> = emptyList()
    override var users: List<UserJSON> = emptyList()
    override var projectRoles: List<ProjectRoleJSON> = emptyList()
    override var transitiveProjectRoles: List<ProjectRoleJSON> = emptyList()
    /**
     * implicit and queriedSingleton override nothing, so the serializer fills them only when the
     * source has getters with those field names.
     */
    var implicit: Boolean? = null
    var queriedSingleton: Boolean? = null
}

class ProjectTeamJSON : AuthorityHolderJSON(), ProjectTeam {
    /**
     * The getter is ignored and the backing field is annotated, so Jackson reads the field
     * directly. If the lateinit property was never set, this gives null instead of the exception
     * the getter would throw.
     */
    @field:JsonProperty("project") @get:JsonIgnore override lateinit var project: ProjectJSON
    override var users: List<UserJSON> = emptyList()
    override var ownUsers: List<UserJSON> = emptyList()
    override var groups: List<UserGroupJSON> = emptyList()
    override var projectRoles: List<ProjectRoleJSON> = emptyList()
}

class ServiceJSON : AuthorityHolderJSON(), Service {
    override var key: String? = null
    /**
     * Same pairing as UserJSON.banned: the source's isTrusted fills trusted.
     */
    var trusted: Boolean? = null
    override val isTrusted: Boolean get() = trusted == true
    override var homeUrl: String? = null
    override var secret: String? = null
    /**
     * Unlike the other lists, this one is nullable and starts as null.
     */
    override var redirectUris: List<String>? = null
    override var projectRoles: List<ProjectRoleJSON> = emptyList()
    override var resources: List<ResourceJSON> = emptyList()
    override var permissions: List<PermissionJSON> = emptyList()
    override var defaultRoles: List<RoleJSON> = emptyList()
    override var headerVisibleGroups: List<UserGroupJSON> = emptyList()
    override var viewers: List<AuthorityHolderJSON> = emptyList()
    override var untrustedRedirectUris: List<UntrustedRedirectURIJSON> = emptyList()
}

class ProjectJSON : Project {
    override var id: String = ""
    override var key: String? = null
    override var name: String? = null
    override var description: String? = null
    override var archived: Boolean? = null
    override var owner: UserJSON? = null
    /**
     * Same field-over-getter arrangement as ProjectTeamJSON.project.
     */
    @field:JsonProperty("team") @get:JsonIgnore override lateinit var team: ProjectTeamJSON
    override var resources: List<ResourceJSON> = emptyList()
    override var transitiveProjectRoles: List<ProjectRoleJSON> = emptyList()
    /**
     * iconUrl overrides nothing on Project, so it is filled only if the source has a getter of
     * that field name.
     */
    var iconUrl: String? = null
}

class ProjectRoleJSON : ProjectRole {
    override var id: String = ""
    override var role: RoleJSON? = null
    override var project: ProjectJSON? = null
    override var owner: AuthorityHolderJSON? = null
}

class RoleJSON : Role {
    override var id: String = ""
    override var key: String? = null
    override var name: String? = null
    override var description: String? = null
    override var permissions: List<PermissionJSON> = emptyList()
}

class PermissionJSON : Permission {
    override var id: String = ""
    override var key: String? = null
    override var name: String? = null
    override var service: ServiceJSON? = null
}

class ResourceJSON : Resource {
    override var id: String = ""
    override var key: String? = null
    override var name: String? = null
    override var project: ProjectJSON? = null
    override var service: ServiceJSON? = null
}

class TeamJSON : Team {
    override var role: RoleJSON? = null
    override var users: List<UserJSON> = emptyList()
    override var groups: List<UserGroupJSON> = emptyList()
    /**
     * The totals are nullable, so a total that is never set stays null rather than zero.
     */
    override var usersTotal: Int? = null
    override var groupsTotal: Int? = null
}

class AuthmoduleJSON : AuthModule {
    override var id: String = ""
    override var name: String? = null
    override var url: String? = null
    override var autoJoinGroups: List<UserGroupJSON> = emptyList()
}

class DetailsJSON : UserDetails {
    override var id: String = ""
    override var user: UserJSON? = null
    override var authModule: AuthmoduleJSON? = null
    override var login: String? = null
    var password: String? = null
}

class SshPublicKeyJSON : SshPublicKey {
    /**
     * The fingerprint is non-null and plays the part that id plays in the other classes.
     */
    override var fingerPrint: String = ""
    override var data: String? = null
    override var comment: String? = null
}

class LicenseJSON : LicenseSettings {
    override var id: String = ""
    override var name: String? = null
}

class LicenseInfoJSON

class RefreshTokenJSON : RefreshToken {
    override var id: String = ""
    override var name: String? = null
}

class PermanentTokenJSON : PermanentToken {
    override var id: String = ""
    override var name: String? = null
    override var secret: String? = null
}

class ApprovedScopeJSON : ApprovedScope {
    override var id: String = ""
    override var name: String? = null
}

class UntrustedRedirectURIJSON : UntrustedRedirectURI {
    override var redirectURI: String = ""
}

class ProfileJSON : Profile {
    override var email: String? = null
    override var emailVerified: Boolean? = null
    override var locale: String? = null
    override var avatarUrl: String? = null
}

class CertificateJSON : Certificate {
    override var id: String = ""
    override var name: String? = null
    override var data: String? = null
    override var disabled: Boolean? = null
    override var subject: String? = null
    override var expires: Long? = null
}

class HubFeatureJSON : HubFeature {
    override var id: String = ""
    override var key: String? = null
    override var enabled: Boolean? = null
}

class MigrationsJSON : Migration {
    override var id: String = ""
    override var name: String? = null
}

class WidgetJSON : Widget {
    override var id: String = ""
    override var key: String? = null
    override var version: String? = null
    override var name: String? = null
    override var capabilities: List<String>? = null
}

class DashboardJSON : Dashboard {
    override var id: String = ""
    override var name: String? = null
    override var owner: UserJSON? = null
    override var data: String? = null
    override var permissions: List<DashboardPermissionJSON> = emptyList()
}

class DashboardPermissionJSON : DashboardPermission {
    override var id: String = ""
    override var holder: AuthorityHolderJSON? = null
    override var permission: String? = null
}

class MetricJSON : Metric {
    override var id: String = ""
    override var name: String? = null
    override var value: Long? = null
}

/**
 * The classes from here on implement no domain interface. InheritedJSONSerializer matches their
 * setters by field name, so HeaderItem's getters fill this one.
 */
class HeaderItemJSON {
    var id: String? = null
    var name: String? = null
    var homeUrl: String? = null
}

class CachedPermissionJSON {
    var permission: PermissionJSON? = null
    var global: Boolean? = null
    /**
     * Nullable, unlike the empty-list defaults of the interface classes, so an unset list stays
     * null.
     */
    var projects: List<ProjectJSON>? = null
}

class QueryAssistJSON {
    var query: String? = null
    var caret: Int? = null
    /**
     * Filled from QueryAssist's suggestions, which are computed when that object is built.
     */
    var suggestions: List<String>? = null
}

class PasswordStrengthJSON {
    var score: Int? = null
}

/**
 * Username and password pair that AuthRequestJSON nests.
 */
class CredentialsJSON {
    var username: String? = null
    var password: String? = null
}

class EnabledFeaturesJSON {
    var enabled: List<String>? = null
}

class EndUserAgreementConsentJSON {
    var accepted: Boolean? = null
    var majorVersion: Int? = null
    var minorVersion: Int? = null
}

class AuthRequestJSON {
    var userId: String? = null
    var credentials: CredentialsJSON? = null
}

class AuthResultsJSON {
    var foundUsers: List<UserJSON>? = null
    var noUserAttempts: List<AuthmoduleJSON>? = null
}

/**
 * Repeats AuthResultsJSON's two lists and adds a user id and a flag.
 */
class MergeTokensJSON {
    var userId: String? = null
    var foundUsers: List<UserJSON>? = null
    var noUserAttempts: List<AuthmoduleJSON>? = null
    /**
     * Because the property is named isCreateHubDetails, Kotlin's accessors are isCreateHubDetails
     * and setCreateHubDetails, so the field-name rule calls it "createHubDetails".
     */
    var isCreateHubDetails: Boolean? = null
}

/**
 * The import list and the import result share one shape: a nullable list of dashboards.
 */
class DashboardImportListJSON {
    var dashboards: List<DashboardJSON>? = null
}

class DashboardImportResultJSON {
    var dashboards: List<DashboardJSON>? = null
}
