package jetbrains.jetpass.service.api

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import org.springframework.stereotype.Component

/**
 * The current principal: the caller of the request, or root inside runAsRoot. Outside a request
 * (the seed, for one) the program acts as root.
 */
@Component
class HubPrincipalManager {
    private val asRoot = ThreadLocal.withInitial { false }

    val principal: AuthorityHolder
        get() = OAuthResourceFilter.getSecurityContext()?.authorityHolder?.takeUnless { asRoot.get() } ?: XdRoots.admin

    val isRoot: Boolean get() = principal === XdRoots.admin

    fun <T> runAsRoot(block: () -> T): T {
        val before = asRoot.get()
        asRoot.set(true)
        try {
            return block()
        } finally {
            asRoot.set(before)
        }
    }
}
