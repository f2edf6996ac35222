/*
 * Serves the REST endpoints under /widgets: generic widget entity handling inherited from
 * MutableDAOResource, a preview of an uploaded zip archive, a paged listing of repository widgets,
 * and per-widget access to the stored archive or single files inside it. Every DAO call goes
 * through the JetPassWidgetDAO held by a container looked up as a Spring bean. File downloads pick
 * a MIME type first from the file name, then by sniffing the content, and add
 * Content-Security-Policy headers built from the widget's declared capabilities.
 */
package jetbrains.jetpass.rest.api

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.URLConnection
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.api.widget.WidgetCapability
import jetbrains.jetpass.dao.api.widget.WidgetDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.widget.JetPassWidgetDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.asJSONPage
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.common.sizeLimit.SizeLimited
import jetbrains.jetpass.rest.dto.WidgetJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@OAuth
@Path("/widgets")
class WidgetDAOResource : MutableDAOResource<Widget, WidgetJSON, WidgetDAO>() {
    companion object {
        private const val MAX_ARCHIVE_SIZE: Long = 10485760
    }
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean<JetPassDAOContainer>()

    override val dao: JetPassWidgetDAO get() = daoContainer.jetPassWidgetDAO

    @POST
    @Path("/preview")
    @Consumes("application/zip")
    fun preview(@SizeLimited(MAX_ARCHIVE_SIZE) archive: InputStream, @Context request: HttpServletRequest): WidgetJSON {
        // The whole upload is read into memory before restDAOAction runs, so the DAO gets a fresh
        // in-memory stream. The size limit is what bounds this buffer.
        val bytes = archive.readBytes()
        return restDAOAction(request) {
            daoContainer.jetPassWidgetDAO.previewArchive(bytes.inputStream())
        }
    }

    override fun createEntitySubResource(key: String, resolve: () -> Widget): WidgetDAOEntitySubresource = WidgetDAOEntitySubresource(resolve)

    @GET
    @Path("/repository")
    @Produces("application/json;charset=UTF-8")
    fun getAllRepositoryWidgets(@Context request: HttpServletRequest,
                @Context info: UriInfo,
                @QueryParam("key") key: kotlin.String?,
                @QueryParam("version") version: kotlin.String?,
                @QueryParam("latestOnly") latestOnly: kotlin.Boolean?):Response = daoAction {
        // Paging and field selection come from the request's query parameters, with
        // jetPass.defaultTop as the default page size.
        val fieldQuery = RequestFieldQuery(request, jetPass.defaultTop)
        val resourceURI = info.absolutePath
        // A missing latestOnly parameter is treated as false. A null key or version is passed
        // through unchanged to the DAO.
        Response.ok(dao.getRepositoryWidgets(key, version, latestOnly ?: false).asJSONPage(itemsPropertyName, resourceURI, fieldQuery)).build()
    }

    @OAuth
    inner class WidgetDAOEntitySubresource(resolve: () -> Widget) : MutableDAOEntitySubresource(resolve) {
        @Path("/archive")
        fun getArchiveSubresource(): Any {
            // The anonymous object is what JAX-RS gets back from the /archive locator. Its
            // annotated methods handle GET on /archive itself and on any path below it.
            return object: Any() {
                @GET
                @Produces("application/zip")
                @OAuth
                fun getArchive(): InputStream = daoAction {
                    daoContainer.jetPassWidgetDAO.getArchive(resolveEntity().id)
                }

                @GET
                @Path("/{filePath:.+}")
                fun getFile(@PathParam("filePath") filePath: String): Response {
                    return daoAction {
                        // A mark/reset-capable stream is needed because
                        // URLConnection.guessContentTypeFromStream returns null without mark
                        // support. It also resets after peeking, so the response still streams
                        // from the first byte.
                        val bufferedInputStream = daoContainer.jetPassWidgetDAO.getFileFromArchive(resolveEntity().id, filePath).let { stream ->
                            stream as? BufferedInputStream ?: BufferedInputStream(stream, DEFAULT_BUFFER_SIZE)
                        }

                        val mimeType = guessMimeType(filePath, bufferedInputStream)

                        setCSP(Response.ok(bufferedInputStream, mimeType), resolveEntity()).build()
                    }
                }
            }
        }

        /**
         * For example, "main.js" gives "application/javascript", while "data.bin" with no
         * recognised header bytes falls through to "application/octet-stream". The endsWith checks
         * are case-sensitive, so "APP.JS" goes to URLConnection's name lookup instead.
         */
        internal fun guessMimeType(fileName: String, content: InputStream) : String {
            //Name first, then content sniffing; fall back to application/octet-stream if nothing else helps
            return guessMimeTypeFromName(fileName) ?: URLConnection.guessContentTypeFromStream(content) ?: "application/octet-stream"
        }

        private fun guessMimeTypeFromName(fileName: String) : String? {
            return when {
                fileName.endsWith(".js") -> "application/javascript"
                fileName.endsWith(".css") -> "text/css"
                fileName.endsWith(".json") -> "application/json"
                fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") -> "image/jpeg"
                fileName.endsWith(".png") -> "image/png"
                fileName.endsWith(".svg") -> "image/svg+xml"
                fileName.endsWith(".webp") -> "image/webp"
                fileName.endsWith(".gif") -> "image/gif"
                else -> URLConnection.guessContentTypeFromName(fileName)
            }
        }

        internal fun setCSP(responseBuilder: Response.ResponseBuilder, widget: Widget) : Response.ResponseBuilder {
            // The sandbox defaults are always sent. Capabilities that WidgetCapability.fromString
            // does not recognise are dropped, and a null capability list adds nothing. With no
            // capabilities, both headers read "sandbox allow-scripts allow-pointer-lock".
            val defaultValues = listOf("sandbox", "allow-scripts", "allow-pointer-lock")
            val requestedCapabilities = widget.capabilities?.mapNotNull { capability ->
                WidgetCapability.fromString(capability)?.cspValue
            } ?: emptyList()
            val values = (defaultValues + requestedCapabilities).joinToString(" ")
            return responseBuilder.header("Content-Security-Policy", values)
                .header("X-Content-Security-Policy", values)
        }
    }
}
