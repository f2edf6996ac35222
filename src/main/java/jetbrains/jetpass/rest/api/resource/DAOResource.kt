/*
 * A generic REST resource over a DAO. The root serves paged item lists, query assist and metadata.
 * /{id} yields an entity sub-resource that resolves its item lazily. That sub-resource serves the
 * entity and routes /{link} to one of its link sub-resources, which list, add, read, update and
 * delete children through a LinkDAO. Lookups and edits run inside daoAction or restDAOAction, so
 * they hold the global lock and data access errors become REST errors. Type arguments are read
 * from generic superclasses by reflection, so subclasses, including anonymous link objects, must
 * extend with concrete type arguments.
 */
package jetbrains.jetpass.rest.api.resource

import java.io.InputStream
import java.lang.reflect.ParameterizedType
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.Providers

import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.LinkSubresourceMetaData
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.metadata.operationsOf
import jetbrains.jetpass.rest.api.serialization.bean.QueryAssist
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.QueryAssistJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.QueryExecutor
import jetbrains.jetpass.sequence.impl.QueryLanguage
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.service.api.JetPass
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

const val JSON_UTF8 = "application/json;charset=UTF-8"

/** The class given for one type argument of the generic superclass of a type. */
fun typeArgument(type: Class<*>, index: Int): Class<*> =
    ((type.genericSuperclass as ParameterizedType).actualTypeArguments[index]).let { (it as? ParameterizedType)?.rawType ?: it } as Class<*>

/** Decapitalized plural: ProjectRole gives projectRoles. */
fun plural(typeName: String): String = typeName.replaceFirstChar { it.lowercase() }.let { if (it.endsWith("s")) it else it + "s" }

/**
 * A root resource over a DAO: a page of items, query assist, metadata, and a sub-resource per item.
 * Resources are made by Jersey and reach the beans through SpringUtils.
 */
abstract class DAOResource<T : Any, J : T, D : DAO<T>>(typeName: String? = null) {
    /**
     * A ProjectRole resource gets "ProjectRole" from its first type argument. Reflection runs only
     * when no name is passed.
     */
    val typeName: String = typeName ?: typeArgument(javaClass, 0).simpleName
    abstract val dao: D
    /**
     * Resolved through SpringUtils, so these work only once start has published the context.
     */
    val api: JetPassDAOContainer by bean()
    val jetPass: JetPass by bean()

    @Context
    lateinit var providers: Providers

    /**
     * "ProjectRole" gives "projectRoles". A name already ending in s, such as "Status", gives
     * "status".
     */
    open val itemsPropertyName: String get() = plural(typeName)

    /**
     * Built on each request. It makes an entity sub-resource with key "" and a resolver that
     * throws 405, only to read its links, so links must not resolve the entity while being built.
     * Hidden links are left out.
     */
    @get:GET
    @get:Path("/metadata")
    @get:Produces(JSON_UTF8)
    @get:OAuth
    open val metaData: RootResourceMetaData
        get() = RootResourceMetaData(typeName, operationsOf(javaClass),
            createEntitySubResource("") { UNSUPPORTED() }.links.filterNot { it.hidden }.map { it.metaData })

    inline fun <reified B : Any> bean() = SpringUtils.bean<B>()

    fun UNSUPPORTED(): Nothing = throw WebApplicationException(Response.Status.METHOD_NOT_ALLOWED)

    /**
     * Override point for filtering per request. By default it returns the DAO's allItems.
     */
    open fun D.getAll(request: HttpServletRequest): Sequence<T> = allItems

    @GET
    @Produces(JSON_UTF8)
    @OAuth
    fun getAll(@Context request: HttpServletRequest, @Context info: UriInfo): Response = daoAction {
        // jetPass.defaultTop is passed to the field query along with the request.
        Response.ok(dao.getAll(request).asJSONPage(itemsPropertyName, info.absolutePath, RequestFieldQuery(request, jetPass.defaultTop))).build()
    }

    @GET
    @Path("/queryAssist")
    @Produces(JSON_UTF8)
    @OAuth
    open fun queryAssist(@QueryParam("query") query: String?, @QueryParam("caret") caret: Int?, @Context request: HttpServletRequest): QueryAssistJSON {
        // A missing caret means the end of the query: "name: " gets caret 6.
        val querySafe = query ?: ""
        val executor = QueryExecutor(QueryLanguage.names(typeArgument(javaClass, 0)))
        return asJSON(QueryAssist(querySafe, caret ?: querySafe.length, executor), RequestFieldQuery(request, jetPass.defaultTop, setOf("suggestions")))
    }

    /**
     * The lookup is deferred until a method calls resolveEntity inside its transaction. An unknown
     * id then gives 404, but routing to the sub-resource always succeeds.
     */
    @Path("/{id}")
    fun getEntity(@PathParam("id") id: String): DAOEntitySubresource =
        createEntitySubResource(id) { dao[id] ?: throw NotFoundException("$typeName with id=$id was not found") }

    open fun createEntitySubResource(key: String, resolve: () -> T): DAOEntitySubresource = DAOEntitySubresource(resolve)

    /** Reads a JSON body into the given class; Jersey does not resolve the JSON type of inner classes. */
    fun readJSON(type: Class<*>, body: InputStream): Any = (type as Class<Any>).let {
        // Uses the registered JSON reader, with no annotations or headers, for classes found by
        // reflection at runtime.
        providers.getMessageBodyReader(it, it, arrayOf(), MediaType.APPLICATION_JSON_TYPE)
            .readFrom(it, it, arrayOf(), MediaType.APPLICATION_JSON_TYPE, MultivaluedHashMap(), body)
    }

    /**
     * Inner class, so it uses the outer resource's dao, typeName and jetPass.
     */
    @OAuth
    open inner class DAOEntitySubresource(val resolveEntity: () -> T) {
        /**
         * Empty by default. Only links listed here can be routed to and appear in the metadata.
         */
        open val links: List<LinkDAOSubresource<*, *>> = emptyList()

        @GET
        @Produces(JSON_UTF8)
        @OAuth
        open fun getOne(@Context request: HttpServletRequest): Any? = restDAOAction(request) { resolveEntity() }

        /**
         * The first link whose path equals the segment wins. Others give 404.
         */
        @Path("/{link}")
        fun getLinkSubresource(@PathParam("link") linkName: String): LinkDAOSubresource<*, *> =
            links.firstOrNull { it.path == linkName } ?: throw NotFoundException("$typeName has no link $linkName")

        /**
         * The children of one link of the entity; the link's path is its rel in lower case plus "s".
         */
        abstract inner class LinkDAOSubresource<C, CJ>(val rel: String, val hidden: Boolean = false) {
            abstract val linkDAO: LinkDAO<T, C, CJ>

            // "Permission" gives "permissions". "ProjectRole" gives "projectroles", because the
            // whole rel is lowercased.
            open val path: String get() = rel.lowercase() + "s"

            // Taken from C, the first type argument of the concrete link class: ProjectRole gives
            // "projectRoles".
            open val itemsPropertyName: String get() = plural(typeArgument(javaClass, 0).simpleName)

            open val metaData: LinkSubresourceMetaData get() = LinkSubresourceMetaData(path, operationsOf(javaClass))

            @GET
            @Produces(JSON_UTF8)
            @OAuth
            fun list(@Context request: HttpServletRequest, @Context info: UriInfo): Response = daoAction {
                // The parent is resolved and its children read under the same lock.
                val children = with(linkDAO) { resolveEntity().getChildren(request) }
                Response.ok(children.asHubSequence().asJSONPage(itemsPropertyName, info.absolutePath, RequestFieldQuery(request, jetPass.defaultTop))).build()
            }

            @POST
            @Consumes(MediaType.APPLICATION_JSON)
            @Produces(JSON_UTF8)
            @OAuth
            fun add(@Context request: HttpServletRequest, body: InputStream): Any? {
                // The body is parsed into the second type argument before the transaction starts,
                // so malformed JSON fails without taking the lock.
                val child = readJSON(typeArgument(this@LinkDAOSubresource.javaClass, 1), body) as C
                return restDAOAction(request) { with(linkDAO) { resolveEntity().addChild(child, request) } }
            }

            @GET
            @Path("/{key:.+}")
            @Produces(JSON_UTF8)
            @OAuth
            fun get(@PathParam("key") key: String, @Context request: HttpServletRequest): Any? = restDAOAction(request) {
                // An unknown parent id or child key gives 404.
                resolveChild(resolveEntity(), key, request)
            }

            @POST
            @Path("/{key:.+}")
            @Consumes(MediaType.APPLICATION_JSON)
            @Produces(JSON_UTF8)
            @OAuth
            fun update(@PathParam("key") key: String, @Context request: HttpServletRequest, body: InputStream): Any? {
                val patch = readJSON(typeArgument(this@LinkDAOSubresource.javaClass, 1), body) as C
                return restDAOAction(request) {
                    val parent = resolveEntity()
                    // Resolving first makes an unknown key fail with 404 before updateChild is
                    // reached.
                    val child = resolveChild(parent, key, request)
                    with(linkDAO) { parent.updateChild(child, patch, request) }
                    // The resolved child object is what gets serialized in the reply.
                    child
                }
            }

            @DELETE
            @Path("/{key:.+}")
            @OAuth
            fun deleteElement(@PathParam("key") key: String, @Context request: HttpServletRequest): Response = daoAction {
                val parent = resolveEntity()
                // An unknown key gives 404 before removeChild runs.
                with(linkDAO) { parent.removeChild(resolveChild(parent, key, request), request) }
                Response.ok().build()
            }

            fun resolveChild(parent: T, key: String, request: HttpServletRequest): C = with(linkDAO) {
                try {
                    // A NoSuchElementException from findChild and a null result are treated alike:
                    // both end in the 404 naming rel and key.
                    parent.findChild(key, request)
                } catch (e: NoSuchElementException) {
                    null
                }
            } ?: throw NotFoundException("$rel with key=$key was not found")
        }
    }
}
