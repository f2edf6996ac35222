/*
 * Small response helpers and two JAX-RS providers. The exception mapper adds a JSON error body to
 * a failed response that has none. The response filter relabels non-text entities as JSON.
 */
package jetbrains.jetpass.rest.common

import java.io.InputStream
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.NotFoundException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.EntityTag
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.ext.ExceptionMapper

import jetbrains.jetpass.dao.api.DataAccessException

fun <T> checkExists(value: T?): T = value ?: throw NotFoundException()

fun Response.ResponseBuilder.etag(tag: String): Response.ResponseBuilder = tag(EntityTag(tag))

/** The entity tag a client sent back, without its quotes. */
val HttpServletRequest.ifNoneMatch: String? get() = getHeader("If-None-Match")?.removePrefix("W/")?.trim('"')

/**
 * Clients may reuse the response for 86400 seconds, one day.
 */
fun Response.ResponseBuilder.cache(): Response.ResponseBuilder = cacheControl(CacheControl().apply { maxAge = 86400 })

/**
 * Sets both no-cache and no-store.
 */
fun Response.ResponseBuilder.nocache(): Response.ResponseBuilder = cacheControl(CacheControl().apply { isNoCache = true; isNoStore = true })

/**
 * Looks the path up on the class loader that loaded DataAccessException; a missing resource
 * answers 404.
 */
fun Response.ResponseBuilder.classpathResourceEntity(path: String): Response.ResponseBuilder =
    entity(DataAccessException::class.java.classLoader.getResourceAsStream(path) ?: throw NotFoundException())

/**
 * Keeps the DAO exception as the cause and answers 400 with {"error": message}, the body shape
 * RestErrorMapper builds.
 */
fun DataAccessException.wrapWithRestException(): WebApplicationException =
    WebApplicationException(this, Response.status(Response.Status.BAD_REQUEST).entity(mapOf("error" to message)).type(MediaType.APPLICATION_JSON).build())

/**
 * Gives an error without a body its message as {"error": message}.
 */
class RestErrorMapper : ExceptionMapper<WebApplicationException> {
    // A response under 400, or one that already has a body, passes through unchanged; a bare 404
    // gets {"error": message}.
    override fun toResponse(exception: WebApplicationException): Response =
        if (exception.response.hasEntity() || exception.response.status < 400) exception.response
        else Response.fromResponse(exception.response).entity(mapOf("error" to exception.message)).type(MediaType.APPLICATION_JSON).build()
}

/**
 * A method without @Produces answers JSON when Jersey would pick plain text for a JSON object.
 */
class JsonByDefaultFilter : ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        val entity = response.entity
        // Strings, streams, StreamingOutput and byte arrays stay text/plain.
        if (response.mediaType == MediaType.TEXT_PLAIN_TYPE && entity != null && entity !is String && entity !is InputStream && entity !is StreamingOutput && entity !is ByteArray) {
            response.headers.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_TYPE)
        }
    }
}
