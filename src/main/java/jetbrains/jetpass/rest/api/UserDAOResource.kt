/*
 * Exposes user management over REST under /users by wrapping calls to the user DAO in daoAction or
 * restDAOAction, which also convert returned entities to JSON. Endpoints under /me read the caller
 * from the OAuth security context, and a caller that is not a User gets either a null body or a
 * NotFoundException. Per-user paths go through UserDAOEntitySubresource, which holds a lazy
 * resolver for the user and a fixed list of link subresources. Each link subresource supplies a
 * LinkDAO object whose extension functions on User map listing, keying, adding and removing
 * related items onto DAO calls. /me/{link} builds a fresh resource that copies this one's
 * providers, so the same link handling serves the caller's own relations.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.common.doc.RestDoc
import jetbrains.jetpass.rest.dto.ApprovedScopeJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.PermanentTokenJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.RefreshTokenJSON
import jetbrains.jetpass.rest.dto.SshPublicKeyJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path("/users")
@OAuth
class UserDAOResource : MutableDAOResource<User, UserJSON, UserDAO>() {
    /**
     * A getter with no backing field, so every access reads api.userDAO again; it narrows the type
     * to JetPassUserDAO for the DAO calls used below.
     */
    override val dao: JetPassUserDAO get() = api.userDAO

    /**
     * Invites each email in list order and returns one UserJSON per email, so an empty email list
     * returns an empty list. For example, emails [a, b] with group g give two invites, two
     * addUser(g, id) calls and two JSON entries.
     */
    @Path("/invite")
    @POST
    @Produces("application/json;charset=UTF-8")
    fun invite(@Context request: HttpServletRequest,
               @QueryParam("email") emails: List<String>,
               @QueryParam("group") groupID: String?,
               @QueryParam("baseUrl") baseUrl: String?): List<UserJSON> = daoAction {
        // Built once per request and reused for every invited user, so all entries share the same
        // field selection.
        val fieldQuery = RequestFieldQuery(request)
        emails.map {
            val invitedUser = dao.invite(it, baseUrl)
            // A null or empty group parameter leaves membership unchanged; any other value adds
            // the new user through the group DAO, group id first, then user id.
            groupID?.takeIf { it.isNotEmpty() }?.let { api.userGroupDAO.addUser(groupID, invitedUser.id) }
            // Only the JSON conversion is wrapped in legacyTransactional; the invite and group
            // calls above it run outside this block.
            legacyTransactional {
                invitedUser.asJSON(fieldQuery)
            }
        }
    }

    @Path("/me")
    @Produces("application/json;charset=UTF-8")
    @GET
    @OAuth(ignoreEUConsent = true)
    fun me(@Context request: HttpServletRequest): UserJSON? {
        // A missing security context or a holder that is not a User both fall to the else branch,
        // which returns null.
        val ctx = OAuthResourceFilter.getSecurityContext()
        val authHolder = ctx?.authorityHolder
        return when (authHolder) {
            is User -> legacyTransactional {
                val id = authHolder.id
                // The user is reloaded by id inside the transaction rather than serialized from
                // the holder itself.
                val user = dao.get(id)
                if (user != null) {
                    // If asJSON yields null, a minimal UserJSON with id, login, name, banned and
                    // guest is built from the holder instead.
                    user.asJSON(RequestFieldQuery(request)) ?: UserJSON().also {
                        it.id = id
                        it.login = authHolder.login
                        it.name = authHolder.name
                        it.banned = authHolder.isBanned
                        it.guest = authHolder.isGuest
                    }
                } else {
                    // Used when the DAO has no user for the holder's id, with the same five fields
                    // as the fallback above, so an authenticated User caller always gets a
                    // non-null body.
                    UserJSON().also {
                        it.id = id
                        it.login = authHolder.login
                        it.name = authHolder.name
                        it.banned = authHolder.isBanned
                        it.guest = authHolder.isGuest
                    }
                }
            }

            else -> null
        }
    }

    /**
     * Returns the caller's personal data as a download named personal-data.csv; the output is
     * either CSV or JSON.
     */
    @RestDoc(operationName = "My Personal Data")
    @Path("/me/data")
    @Produces("text/csv", "application/json;charset=UTF-8")
    @GET
    @OAuth(ignoreEUConsent = true)
    fun getPersonalData() = daoAction {
        // The safe cast yields null for any holder that is not a User, and that reaches the
        // NotFoundException below.
        val user = OAuthResourceFilter.getSecurityContext()?.authorityHolder as? User
        user?.let {
            Response.ok(dao.getPersonalData(it))
                .header("Content-Disposition", """attachment; filename="personal-data.csv"""")
                .build()
        } ?: throw NotFoundException()

    }

    /**
     * Reuses UserDAOEntitySubresource with the current user as the entity.
     */
    @Path("/me/{link}")
    fun getMyLinkSubresource(@PathParam("link") linkName: String) = UserDAOResource()
        .also { it.providers = providers }
        .UserDAOEntitySubresource {
            // Runs when the subresource resolves its entity rather than when the path is matched;
            // with no User caller every /me/{link} request ends in NotFoundException.
            val ctx = OAuthResourceFilter.getSecurityContext()
            val user = ctx?.authorityHolder as? User
            user ?: throw NotFoundException()
        }
        .getLinkSubresource(linkName)

    @GET
    @Path("/guest")
    @Produces("application/json;charset=UTF-8")
    fun getGuest(@Context request: HttpServletRequest): UserJSON = restDAOAction(request) {
        // checkExists is applied to dao.guest before restDAOAction converts the result to UserJSON
        // for this request.
        checkExists(dao.guest)
    }


    @POST
    @Path("/merge")
    @Produces("application/json;charset=UTF-8")
    fun merge(@Context request: HttpServletRequest,
              @QueryParam("login") login: String?,
              @QueryParam("name") name: String?,
              @QueryParam("email") email: String?,
              @QueryParam("jabber") jabber: String?,
              @QueryParam("banned") banned: Boolean?,
              requestBody: Array<UserJSON>): UserJSON = restDAOAction(request) {
        // Each query parameter is optional and passed to the DAO as given, null included; the
        // posted array of users is handed over as an Iterable.
        dao.merge(requestBody.asIterable(), login, name, email, jabber, banned)
    }


    @POST
    @Path("/endUserAgreementConsent")
    @Produces("application/json;charset=UTF-8")
    @OAuth(ignoreEUConsent = true)
    fun acceptEndUserAgreement(@Context request: HttpServletRequest, requestBody: EndUserAgreementConsentJSON?): EndUserAgreementConsentJSON {
        // Consent is recorded through the DAO for the current context, and the result is returned
        // as JSON. The posted body is not read.
        return restDAOAction(request) {
            dao.acceptEndUserAgreement()
        }
    }

    @DELETE
    @Path("/endUserAgreementConsent")
    @Produces("application/json;charset=UTF-8")
    @OAuth(ignoreEUConsent = true)
    fun revokeEndUserAgreementConsent(): Response {
        // Whatever the DAO call returns is dropped; the response is always an empty 200 once
        // daoAction completes.
        daoAction {
            dao.revokeEndUserAgreementConsent()
        }
        return Response.ok().build()
    }

    /**
     * Each entity path gets a new subresource bound to the supplied resolver, so the user is
     * looked up only when an endpoint needs it.
     */
    override fun createEntitySubResource(key: String, resolve: () -> User): UserDAOEntitySubresource {
        return UserDAOEntitySubresource(resolve)
    }

    @OAuth
    inner class UserDAOEntitySubresource(resolve: () -> User) : MutableDAOEntitySubresource(resolve) {
        /**
         * Ten link subresources are listed, each named by its rel string. The first three receive
         * the outer resource explicitly, while the rest are inner classes that reach its api and
         * dao directly. The unchecked cast makes the differently typed entries fit one list type.
         */
        override val links: List<LinkDAOSubresource<Any, *>> = listOf(
            UserDetailLinkSubresource(this@UserDAOResource, "UserDetail"),
            ProjectRoleLinkSubresource(this@UserDAOResource, "ProjectRole"),
            TransitiveProjectRoleLinkSubresource(this@UserDAOResource, "TransitiveProjectRole"),
            GroupLinkSubresource("Group"),
            SshPublicKeyLinkSubresource("SshPublicKey"),
            LicenseLinkSubresource("License"),
            RefreshTokenLinkSubresource("RefreshToken"),
            PermanentTokenLinkSubresource("PermanentToken"),
            ApprovedScopeLinkSubresource("ApprovedScope"),
            FavoriteProjectLinkSubresource("FavoriteProject")) as List<LinkDAOSubresource<Any, *>>

        /**
         * The contact data in the posted profile is verified by VerifyContactDaoAction for this
         * subresource's user, and the resulting profile is returned.
         */
        @Path("/verifyContact")
        @POST
        @Produces("application/json;charset=UTF-8")
        fun verifyContact(@Context request: HttpServletRequest,
                          body: ProfileJSON): ProfileJSON =
            restDAOAction(request, VerifyContactDaoAction(this@UserDAOEntitySubresource, body))

        @Path("/removeLocale")
        @POST
        @Produces("application/json;charset=UTF-8")
        fun removeLocale(@Context request: HttpServletRequest) {
            // Returns no body; the work is done by RemoveLocaleDaoAction for this user.
            daoAction(RemoveLocaleDaoAction(this@UserDAOEntitySubresource))
        }

        /**
         * Gives the same kind of personal-data response as /me/data, but for the user this
         * subresource resolves.
         */
        @RestDoc(operationName = "Personal Data")
        @Path("/data")
        @Produces("text/csv", "application/json;charset=UTF-8")
        @GET
        @OAuth(ignoreEUConsent = true)
        fun getPersonalData(): Response = daoAction(PersonalDataDaoAction(this@UserDAOEntitySubresource))

        /**
         * Personal data is erased through ErasePersonalDataDaoAction, and the user is returned as
         * UserJSON afterwards.
         */
        @Path("/data/erase")
        @POST
        @Produces("application/json;charset=UTF-8")
        fun erasePersonalData(@Context request: HttpServletRequest): UserJSON =
            restDAOAction(request, ErasePersonalDataDaoAction(this@UserDAOEntitySubresource))

        /**
         * Groups are keyed by group id, and both adding and removing go through the group DAO
         * rather than the user DAO.
         */
        inner class GroupLinkSubresource(rel: String) : LinkDAOSubresource<UserGroup, UserGroupJSON>(rel) {
            override val linkDAO: LinkDAO<User, UserGroup, UserGroupJSON> = object : LinkDAO<User, UserGroup, UserGroupJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.groups
                override fun UserGroup.getChildKey() = this.id

                // An unknown group id returns null at once. The all-users group is returned
                // without any membership check. Any other group is looked up by a query that
                // combines this user with that id, so a group the user is not in does not match.
                override fun User.findChild(childKey: String, request: HttpServletRequest): UserGroup? {
                    val childGroup = this@UserDAOResource.api.userGroupDAO[childKey] ?: return null
                    return if (childGroup.isAllUsers) {
                        childGroup
                    } else {
                        // For user id u1 and key g7 the query reads user: {u1} and id: {g7}.
                        val query = "user: {${this.id}} and id: {$childKey}"
                        this@UserDAOResource.api.userGroupDAO.allItems.query(query).first()
                    }
                }

                override fun User.addChild(child: UserGroup, request: HttpServletRequest): UserGroup {
                    this@UserDAOResource.api.userGroupDAO.addUser(child.id, this.id)
                    return child
                }

                override fun User.removeChild(child: UserGroup, request: HttpServletRequest) {
                    this@UserDAOResource.api.userGroupDAO.removeUser(child.id, this.id)
                }
            }
        }

        /**
         * SSH keys are keyed by fingerprint, and removal passes the user id together with that
         * fingerprint.
         */
        inner class SshPublicKeyLinkSubresource(rel: String) : LinkDAOSubresource<SshPublicKey, SshPublicKeyJSON>(rel) {

            override val linkDAO: LinkDAO<User, SshPublicKey, SshPublicKeyJSON> = object : LinkDAO<User, SshPublicKey, SshPublicKeyJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.sshPublicKeys
                override fun SshPublicKey.getChildKey() = this.fingerPrint
                override fun User.addChild(child: SshPublicKey, request: HttpServletRequest) = this@UserDAOResource.dao.addSshPublicKey(this.id, child)
                override fun User.removeChild(child: SshPublicKey, request: HttpServletRequest) = this@UserDAOResource.dao.removeSshPublicKey(this.id, child.fingerPrint)
            }
        }

        /**
         * Licenses are passed to the DAO as the user and license entities, not as ids.
         */
        inner class LicenseLinkSubresource(rel: String) : LinkDAOSubresource<LicenseSettings, LicenseJSON>(rel) {
            override val linkDAO: LinkDAO<User, LicenseSettings, LicenseJSON> = object : LinkDAO<User, LicenseSettings, LicenseJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.licenses
                override fun LicenseSettings.getChildKey() = this.id
                override fun User.addChild(child: LicenseSettings, request: HttpServletRequest): LicenseSettings = this@UserDAOResource.dao.addLicense(this, child)
                override fun User.removeChild(child: LicenseSettings, request: HttpServletRequest) = this@UserDAOResource.dao.removeLicense(this, child)
            }
        }

        /**
         * Adding a refresh token is routed to UNSUPPORTED(), so through this link tokens can only
         * be listed and removed.
         */
        inner class RefreshTokenLinkSubresource(rel: String) : LinkDAOSubresource<RefreshToken, RefreshTokenJSON>(rel) {
            override val linkDAO: LinkDAO<User, RefreshToken, RefreshTokenJSON> = object : LinkDAO<User, RefreshToken, RefreshTokenJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.refreshTokens
                override fun RefreshToken.getChildKey() = this.id
                override fun User.addChild(child: RefreshToken, request: HttpServletRequest) = UNSUPPORTED()
                override fun User.removeChild(child: RefreshToken, request: HttpServletRequest) = this@UserDAOResource.dao.removeRefreshToken(this, child)
            }
        }

        /**
         * Unlike refresh tokens, permanent tokens can be added here, and addChild returns the
         * token that the DAO gives back.
         */
        inner class PermanentTokenLinkSubresource(rel: String) : LinkDAOSubresource<PermanentToken, PermanentTokenJSON>(rel) {
            override val linkDAO: LinkDAO<User, PermanentToken, PermanentTokenJSON> = object : LinkDAO<User, PermanentToken, PermanentTokenJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.permanentTokens

                override fun PermanentToken.getChildKey() = this.id

                override fun User.addChild(child: PermanentToken, request: HttpServletRequest): PermanentToken = this@UserDAOResource.dao.addPermanentToken(this, child)

                override fun User.removeChild(child: PermanentToken, request: HttpServletRequest) = this@UserDAOResource.dao.removePermanentToken(this, child)
            }
        }

        /**
         * Approved scopes behave like refresh tokens here: adding goes to UNSUPPORTED(), so scopes
         * can only be listed and removed.
         */
        inner class ApprovedScopeLinkSubresource(rel: String) : LinkDAOSubresource<ApprovedScope, ApprovedScopeJSON>(rel) {
            override val linkDAO: LinkDAO<User, ApprovedScope, ApprovedScopeJSON> = object : LinkDAO<User, ApprovedScope, ApprovedScopeJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.approvedScopes
                override fun ApprovedScope.getChildKey() = this.id
                override fun User.addChild(child: ApprovedScope, request: HttpServletRequest) = UNSUPPORTED()
                override fun User.removeChild(child: ApprovedScope, request: HttpServletRequest) = this@UserDAOResource.dao.removeApprovedScope(this, child)
            }
        }

        /**
         * Favorite projects are keyed by project id, and both adding and removing pass the user
         * and project entities to the user DAO.
         */
        inner class FavoriteProjectLinkSubresource(rel: String) : LinkDAOSubresource<Project, ProjectJSON>(rel) {
            override val linkDAO: LinkDAO<User, Project, ProjectJSON> = object : LinkDAO<User, Project, ProjectJSON> {
                override fun User.getChildren(request: HttpServletRequest) = this.favoriteProjects

                override fun Project.getChildKey() = this.id

                override fun User.addChild(child: Project, request: HttpServletRequest) = this@UserDAOResource.dao.addFavoriteProject(this, child)

                override fun User.removeChild(child: Project, request: HttpServletRequest) = this@UserDAOResource.dao.removeFavoriteProject(this, child)
            }
        }
    }
}
