/*
 * Stand-in for the OAuth sign-in service, which is not rebuilt: tokens are not issued here. A
 * request is accepted with "Authorization: Bearer <token>" where the token is the root token, a
 * user's permanent token or a service's secret.
 */
package jetbrains.jetpass.oauth2.rest.security

import javax.annotation.Priority
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPass
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/**
 * Describes the caller of the current request. authorityHolder is the matched user or service.
 * clientService is set only when that holder is a Service.
 */
class SecurityContext(val authorityHolder: AuthorityHolder?, val clientService: Service?)

@OAuth
@Priority(Priorities.AUTHENTICATION)
class OAuthResourceFilter : ContainerRequestFilter, ContainerResponseFilter {
    @Context
    lateinit var resourceInfo: ResourceInfo

    private val jetPass: JetPass by SpringUtils.bean()

    override fun filter(request: ContainerRequestContext) {
        // "Bearer abc " gives "abc". A header without the prefix is taken whole as the token.
        val token = request.getHeaderString("Authorization")?.removePrefix("Bearer ")?.trim()
        // The root token is checked first, then permanent tokens, then service secrets. A missing
        // header or an unmatched token ends in 401 with a Bearer challenge.
        val holder = legacyTransactional {
            when (token) {
                null -> null
                jetPass.rootToken -> XdRoots.admin
                else -> Store.all<XdPermanentToken>().firstOrNull { it.token == token }?.user
                    ?: Store.all<XdService>().firstOrNull { it.secret == token }
            }
        } ?: throw NotAuthorizedException("Bearer")
        val agreement = XdRoots.endUserAgreement
        // An annotation on either the method or its class is enough to skip the agreement.
        val ignoreConsent = listOfNotNull(resourceInfo.resourceMethod, resourceInfo.resourceClass)
            .any { it.getAnnotation(OAuth::class.java)?.ignoreEUConsent == true }
        // Only user holders are checked, including admin reached by the root token. The accepted
        // version must equal "major.minor": with major 2 and minor 1, acceptedAgreement must be
        // "2.1".
        if (agreement.requiredForREST == true && !ignoreConsent && holder is XdUser &&
            holder.acceptedAgreement != "${agreement.majorVersion}.${agreement.minorVersion}") {
            throw ForbiddenException("The end-user agreement is not accepted")
        }
        // Stored per thread, so it is visible to code running later on the same request thread.
        context.set(SecurityContext(holder, holder as? Service))
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        // Cleared when the response passes, so a pooled thread does not carry this caller into its
        // next request.
        context.remove()
    }

    companion object {
        private val context = ThreadLocal<SecurityContext>()

        /**
         * Null on a thread with no authenticated request in progress.
         */
        fun getSecurityContext(): SecurityContext? = context.get()
    }
}
