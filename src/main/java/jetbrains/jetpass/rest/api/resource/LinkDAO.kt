package jetbrains.jetpass.rest.api.resource

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response

/**
 * The children of a parent along one link. Members take the parent as their receiver.
 */
interface LinkDAO<P, C, J> {
    fun P.getChildren(request: HttpServletRequest): Iterable<C>

    fun C.getChildKey(): String

    fun P.findChild(childKey: String, request: HttpServletRequest): C? = getChildren(request).firstOrNull { it.getChildKey() == childKey }

    fun P.addChild(child: C, request: HttpServletRequest): C

    fun P.removeChild(child: C, request: HttpServletRequest)

    fun P.updateChild(child: C, childPatch: C, request: HttpServletRequest) {
        throw WebApplicationException(Response.Status.METHOD_NOT_ALLOWED)
    }
}
