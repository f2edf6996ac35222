package jetbrains.jetpass.service.api

import java.net.URI
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.Store
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import org.springframework.stereotype.Component

/**
 * Where avatars are found. The URIs are relative to the REST root, which a redirect resolves.
 */
@Component
class UrlDAO {
    class Info(val id: String, val uri: URI)

    fun getEmailAvatar(email: String, size: Int?, dpr: Double?): URI = legacyTransactional {
        val user = Store.all<XdUser>().firstOrNull { email.equals(it.email, ignoreCase = true) }
        if (user != null) avatarUri("avatar/${user.id}", null, size, dpr) else avatarUri("avatar/default", email, size, dpr)
    }

    /**
     * The user's avatar: the URL set in its profile, else the default avatar of its name; null
     * for an unknown user.
     */
    fun getInfo(userId: String, size: Int?, dpr: Double?): Info? = legacyTransactional {
        (Store[userId] as? XdUser)?.let { user ->
            val avatarUrl = user.profile?.avatarUrl?.takeIf { it.isNotBlank() }
            val name = user.name ?: user.login ?: ""
            Info(Integer.toHexString((avatarUrl ?: name).hashCode()), if (avatarUrl != null) runCatching { URI(avatarUrl) }.getOrElse { URI(null, avatarUrl, null) } else avatarUri("avatar/default", name, size, dpr))
        }
    }

    private fun avatarUri(path: String, username: String?, size: Int?, dpr: Double?): URI = UriBuilder.fromPath(path).apply {
        username?.let { queryParam("username", "{username}") }
        size?.let { queryParam("size", it) }
        dpr?.let { queryParam("dpr", it) }
    }.build(*listOfNotNull(username).toTypedArray())
}
