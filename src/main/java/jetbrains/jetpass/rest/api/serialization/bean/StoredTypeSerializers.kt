/*
 * Declares one Spring bean per stored or answer type, each an InheritedJSONSerializer from the
 * domain interface to its JSON class. The shared helper builds the serializer and marks the listed
 * properties as selected by default. Every other property the JSON class has a setter for is still
 * mapped. Nested values, such as a team's users, are converted through the serializer manager, so
 * a nested value goes through the serializer registered for its class.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import kotlin.reflect.KProperty1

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
import jetbrains.jetpass.api.settings.EndUserAgreementConsent
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.access.cache.CachedPermission
import jetbrains.jetpass.dao.api.userDetails.AuthResults
import jetbrains.jetpass.dao.dnq.api.HeaderItem
import jetbrains.jetpass.dao.dnq.api.authority.module.PasswordStrength
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.dto.ApprovedScopeJSON
import jetbrains.jetpass.rest.dto.AuthResultsJSON
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.AuthorityHolderJSON
import jetbrains.jetpass.rest.dto.CachedPermissionJSON
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.jetpass.rest.dto.DashboardJSON
import jetbrains.jetpass.rest.dto.DashboardPermissionJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON
import jetbrains.jetpass.rest.dto.HeaderItemJSON
import jetbrains.jetpass.rest.dto.HubFeatureJSON
import jetbrains.jetpass.rest.dto.MetricJSON
import jetbrains.jetpass.rest.dto.PasswordStrengthJSON
import jetbrains.jetpass.rest.dto.PermanentTokenJSON
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.QueryAssistJSON
import jetbrains.jetpass.rest.dto.RefreshTokenJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.SshPublicKeyJSON
import jetbrains.jetpass.rest.dto.TeamJSON
import jetbrains.jetpass.rest.dto.UntrustedRedirectURIJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.WidgetJSON

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Serializers of the stored types, which select their id and name-like fields by default, and of
 * the values the resources answer with, which select all their fields.
 */
@Configuration
open class StoredTypeSerializers {
    /**
     * Each selected property is recorded under its field name, so AuthorityHolder::name adds
     * "name". Selection only joins the default set; the mappings themselves are built later by
     * collectFields.
     */
    private fun <I, J> serializer(source: Class<I>, target: Class<J>, vararg selected: KProperty1<I, *>) =
        InheritedJSONSerializer(source, target).apply { selected.forEach { selectByDefault(it) } }

    /**
     * The JSON classes of users, groups, project teams and services extend AuthorityHolderJSON;
     * here only id and name are selected.
     */
    @Bean
    open fun authorityHolderSerializer() = serializer(AuthorityHolder::class.java, AuthorityHolderJSON::class.java, AuthorityHolder::id, AuthorityHolder::name)

    /**
     * Adds login to the default selection. UserJSON's other setters, such as groups and
     * sshPublicKeys, are matched to User's getters by field name.
     */
    @Bean
    open fun userSerializer() = serializer(User::class.java, UserJSON::class.java, User::id, User::login, User::name)

    @Bean
    open fun userGroupSerializer() = serializer(UserGroup::class.java, UserGroupJSON::class.java, UserGroup::id, UserGroup::name)

    @Bean
    open fun projectTeamSerializer() = serializer(ProjectTeam::class.java, ProjectTeamJSON::class.java, ProjectTeam::id, ProjectTeam::name)

    /**
     * map must be in place before collectFields builds the mappings, because the replacement is
     * read from the replaced table at that point. The null it returns makes convert skip the
     * setter, so ServiceJSON.secret keeps its null default.
     */
    @Bean
    open fun serviceSerializer() = serializer(Service::class.java, ServiceJSON::class.java, Service::id, Service::key, Service::name).apply {
        // The secret authenticates the service, so it is never answered.
        map(Service::secret) { _, _ -> null }
    }

    /**
     * An untrusted redirect URI has no id; the URI string itself is the selected field.
     */
    @Bean
    open fun untrustedRedirectURISerializer() = serializer(UntrustedRedirectURI::class.java, UntrustedRedirectURIJSON::class.java, UntrustedRedirectURI::redirectURI)

    @Bean
    open fun projectSerializer() = serializer(Project::class.java, ProjectJSON::class.java, Project::id, Project::key, Project::name)

    /**
     * Only the id is selected; role, project and owner are nested objects converted through their
     * own serializers.
     */
    @Bean
    open fun projectRoleSerializer() = serializer(ProjectRole::class.java, ProjectRoleJSON::class.java, ProjectRole::id)

    @Bean
    open fun roleSerializer() = serializer(Role::class.java, RoleJSON::class.java, Role::id, Role::key, Role::name)

    @Bean
    open fun permissionSerializer() = serializer(Permission::class.java, PermissionJSON::class.java, Permission::id, Permission::key, Permission::name)

    @Bean
    open fun resourceSerializer() = serializer(Resource::class.java, ResourceJSON::class.java, Resource::id, Resource::key, Resource::name)

    @Bean
    open fun authModuleSerializer() = serializer(AuthModule::class.java, AuthmoduleJSON::class.java, AuthModule::id, AuthModule::name)

    /**
     * Details select id and login rather than a name.
     */
    @Bean
    open fun userDetailsSerializer() = serializer(UserDetails::class.java, DetailsJSON::class.java, UserDetails::id, UserDetails::login)

    /**
     * SSH keys have no id; the fingerprint and comment are selected, while the key data stays out
     * of the default set.
     */
    @Bean
    open fun sshPublicKeySerializer() = serializer(SshPublicKey::class.java, SshPublicKeyJSON::class.java, SshPublicKey::fingerPrint, SshPublicKey::comment)

    @Bean
    open fun refreshTokenSerializer() = serializer(RefreshToken::class.java, RefreshTokenJSON::class.java, RefreshToken::id, RefreshToken::name)

    @Bean
    open fun permanentTokenSerializer() = serializer(PermanentToken::class.java, PermanentTokenJSON::class.java, PermanentToken::id, PermanentToken::name, PermanentToken::secret)

    @Bean
    open fun approvedScopeSerializer() = serializer(ApprovedScope::class.java, ApprovedScopeJSON::class.java, ApprovedScope::id, ApprovedScope::name)

    /**
     * Features select key rather than name; enabled is mapped but not selected.
     */
    @Bean
    open fun hubFeatureSerializer() = serializer(HubFeature::class.java, HubFeatureJSON::class.java, HubFeature::id, HubFeature::key)

    @Bean
    open fun certificateSerializer() = serializer(Certificate::class.java, CertificateJSON::class.java, Certificate::id, Certificate::name)

    @Bean
    open fun widgetSerializer() = serializer(Widget::class.java, WidgetJSON::class.java, Widget::id, Widget::key, Widget::name)

    @Bean
    open fun dashboardSerializer() = serializer(Dashboard::class.java, DashboardJSON::class.java, Dashboard::id, Dashboard::name)

    /**
     * Only the id is selected; holder and permission are mapped but left out of the default set.
     */
    @Bean
    open fun dashboardPermissionSerializer() = serializer(DashboardPermission::class.java, DashboardPermissionJSON::class.java, DashboardPermission::id)

    /**
     * A team has no id, so its selection is the role, the users and groups, and the two totals.
     * The users and groups are nested lists converted through the manager.
     */
    @Bean
    open fun teamSerializer() = serializer(Team::class.java, TeamJSON::class.java, Team::role, Team::users, Team::groups, Team::usersTotal, Team::groupsTotal)

    /**
     * A profile carries no id; all four of its fields are selected.
     */
    @Bean
    open fun profileSerializer() = serializer(Profile::class.java, ProfileJSON::class.java, Profile::email, Profile::emailVerified, Profile::locale, Profile::avatarUrl)

    /**
     * Metrics select their value along with id and name, so a default answer carries the number.
     */
    @Bean
    open fun metricSerializer() = serializer(Metric::class.java, MetricJSON::class.java, Metric::id, Metric::name, Metric::value)

    /**
     * HeaderItemJSON implements no domain interface. The mapping still works because setters are
     * matched by name through reflection.
     */
    @Bean
    open fun headerItemSerializer() = serializer(HeaderItem::class.java, HeaderItemJSON::class.java, HeaderItem::id, HeaderItem::name, HeaderItem::homeUrl)

    /**
     * A cached permission selects its permission, whether it is global, and its projects.
     */
    @Bean
    open fun cachedPermissionSerializer() = serializer(CachedPermission::class.java, CachedPermissionJSON::class.java,
        CachedPermission::permission, CachedPermission::global, CachedPermission::projects)

    /**
     * The query and caret are selected. Suggestions, computed from them in QueryAssist's
     * constructor, are mapped through QueryAssistJSON's setter but left out of the default set.
     */
    @Bean
    open fun queryAssistSerializer() = serializer(QueryAssist::class.java, QueryAssistJSON::class.java, QueryAssist::query, QueryAssist::caret)

    /**
     * Only the score is selected.
     */
    @Bean
    open fun passwordStrengthSerializer() = serializer(PasswordStrength::class.java, PasswordStrengthJSON::class.java, PasswordStrength::score)

    /**
     * Both result lists are selected; the JSON lists hold UserJSON and AuthmoduleJSON values.
     */
    @Bean
    open fun authResultsSerializer() = serializer(AuthResults::class.java, AuthResultsJSON::class.java, AuthResults::foundUsers, AuthResults::noUserAttempts)

    /**
     * The consent selects whether it was accepted, plus both version numbers.
     */
    @Bean
    open fun endUserAgreementConsentSerializer() = serializer(EndUserAgreementConsent::class.java, EndUserAgreementConsentJSON::class.java,
        EndUserAgreementConsent::accepted, EndUserAgreementConsent::majorVersion, EndUserAgreementConsent::minorVersion)
}
