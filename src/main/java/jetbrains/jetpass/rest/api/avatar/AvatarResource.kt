/*
 * Serves avatar images under /avatar in three ways: a generated or bundled SVG picked by username,
 * a redirect for an email address, and a user's stored avatar. The user and email paths ask the
 * Spring-provided UrlDAO for a URI, while the default path draws the image itself. For a user, the
 * URI's id doubles as an ETag, so a matching If-None-Match returns 304; otherwise a data: URI is
 * decoded and sent inline and any other URI is redirected. Every endpoint reads the size from
 * "size" first and falls back to "s".
 */
package jetbrains.jetpass.rest.api.avatar

import com.intellij.hub.core.data.uri.DataURI
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import jetbrains.jetpass.avatar.AvatarGenerator
import jetbrains.jetpass.rest.common.cache
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.common.classpathResourceEntity
import jetbrains.jetpass.rest.common.etag
import jetbrains.jetpass.rest.common.ifNoneMatch
import jetbrains.jetpass.rest.common.nocache
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils

@Path("/avatar")
class AvatarResource {

    /**
     * Comes from the SpringUtils.bean() delegate rather than constructor injection; only the email
     * and user endpoints read it.
     */
    val urlDAO: UrlDAO by SpringUtils.bean()

    @GET
    @Path("/default")
    @Produces(IMAGE_ANY)
    fun getDefaultAvatar(
            @QueryParam("username") usernameParam: String?,
            @QueryParam("size") sizeParam: Int?,
            @QueryParam("s") gravatarSize: Int?,
            @QueryParam("dpr") devicePixelRatio: Double?): Response {

        // Only an absent parameter leads to the anonymous image; a whitespace-only name trims to
        // an empty string and still takes the generated path.
        val username = usernameParam?.trim()

        val response = if (username != null) {
            // "size" wins over "s": size=64&s=32 gives 64, while s=32 alone gives 32.
            val size = sizeParam ?: gravatarSize
            renderDefaultAvatar(username, size, devicePixelRatio)
        } else {
            renderAnonymousAvatar()
        }

        // The default image depends only on the query, so it is marked cacheable, unlike the email
        // redirect below, which is sent with nocache().
        return response.cache().build()

    }

    @GET
    @Path("/email/{email}")
    @Produces("*/*")
    fun getEmailAvatar(
            @PathParam("email") email: String,
            @QueryParam("size") sizeParam: Int?,
            @QueryParam("s") gravatarSize: Int?,
            @QueryParam("dpr") devicePixelRatio: Double?): Response =
            avatarRedirect(urlDAO.getEmailAvatar(email,sizeParam ?: gravatarSize, devicePixelRatio))
                    .nocache()
                    .build()

    @GET
    @Path("/{userId}")
    @Produces("*/*")
    fun getUserAvatar(
            @PathParam("userId") userId: String,
            @QueryParam("size") sizeParam: Int?,
            @QueryParam("s") gravatarSize: Int?,
            @QueryParam("dpr") devicePixelRatio: Double?,
            @Context request: HttpServletRequest): Response {

        val size = sizeParam ?: gravatarSize

        // The looked-up info supplies both the id used as the ETag and the URI to serve.
        val info = checkExists(urlDAO.getInfo(userId, size, devicePixelRatio))

        // The id compared here is the one sent as the ETag on the 200 or redirect response below,
        // so a client that repeats it gets 304 with no body.
        return if (request.ifNoneMatch == info.id) {
            Response.notModified().build()
        } else {
            val uri = info.uri
            // Avatars stored inline as data: URIs are decoded and returned directly, and any other
            // scheme is left for the client to fetch.
            val response = if (uri.toASCIIString().startsWith("data:")) {
                avatarRender(uri)
            } else {
                avatarRedirect(uri)
            }
            response.etag(info.id).build()
        }
    }

    private fun avatarRedirect(uri: URI) = Response.temporaryRedirect(uri)

    private fun avatarRender(uri: URI): Response.ResponseBuilder {
        // The parsed content becomes the response body and its MIME type the Content-Type.
        val dataURI = DataURI(uri.toASCIIString())
        return Response.ok(dataURI.content).type(dataURI.mimeType)
    }

    /**
     * The requested pixel size is snapped to a nearby AvatarGenerator.Size, with S40 when no size
     * is given, and the pixel ratio defaults to 2.0.
     */
    private fun renderDefaultAvatar(username: String, size: Int?, devicePixelRatio: Double?) =
            Response.ok(AvatarGenerator.generateAvatar(
                    username,
                    size?.let { AvatarGenerator.Size.approximate(it) } ?: AvatarGenerator.Size.S40,
                    devicePixelRatio ?: 2.0
            ), "image/svg+xml")

    /**
     * The same bundled SVG is returned whenever no username was passed.
     */
    private fun renderAnonymousAvatar() =
            Response.ok()
                    .type("image/svg+xml")
                    .classpathResourceEntity("jetpass/images/default-avatar.svg")

    companion object {
        const val IMAGE_ANY = "image/*"
    }

}
