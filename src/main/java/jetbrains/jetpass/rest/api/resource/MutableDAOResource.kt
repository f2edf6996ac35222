/*
 * Adds writes to the read-only DAO resource. A JSON POST on the root creates an item through
 * dao.create. Each item's subresource takes a POST that patches the item and a DELETE that removes
 * it. The subresource factory is overridden so that every item path reaches the mutable
 * subresource.
 */
package jetbrains.jetpass.rest.api.resource

import java.io.InputStream
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.oauth2.rest.security.OAuth

/**
 * A root resource whose items can be created, updated and deleted.
 */
abstract class MutableDAOResource<T : Any, J : T, D : DAO<T>>(typeName: String? = null) : DAOResource<T, J, D>(typeName) {
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(JSON_UTF8)
    @OAuth
    open fun create(@Context request: HttpServletRequest, @Context info: UriInfo, body: J): J = restDAOAction(request) { dao.create(body) }

    override fun createEntitySubResource(key: String, resolve: () -> T): DAOEntitySubresource = MutableDAOEntitySubresource(resolve)

    @OAuth
    open inner class MutableDAOEntitySubresource(resolve: () -> T) : DAOEntitySubresource(resolve) {
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(JSON_UTF8)
        @OAuth
        open fun update(@Context request: HttpServletRequest, body: InputStream): Any? {
            // The body is read as the resource's type argument at index 1, which in this class's
            // declaration is J, and then cast to T, which J extends.
            val patch = readJSON(typeArgument(this@MutableDAOResource.javaClass, 1), body) as T
            return restDAOAction(request) { dao.update(resolveEntity(), patch) }
        }

        /** Removes the item; every reference to it goes to the successor when one is given. */
        @DELETE
        @OAuth
        open fun delete(@QueryParam("successor") successor: String?) {
            daoAction {
                val item = resolveEntity()
                // A null successor passes null to dao.delete. An unknown id answers 404:
                // ?successor=x gives "<type> with id=x was not found". The item itself, compared
                // by identity, is refused as its own successor.
                dao.delete(item, successor?.let { dao[it] ?: throw NotFoundException("$typeName with id=$it was not found") }
                    ?.also { if (it === item) throw DataAccessException("$typeName cannot be its own successor") })
            }
        }
    }
}
