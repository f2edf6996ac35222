/*
 * Answers GET /spaceroles with an empty JSON page, whatever the request asks for. It keeps no
 * state and calls no DAO. The response uses the same paged JSON form that real listings use, built
 * from the request's field query and absolute path.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.asJSONPage
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@OAuth
@Path("/spaceroles")
@Deprecated("May be deleted after last version ofr Hub 2018.* is released")
class DummySpaceRoleDAOResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getAll(@Context request: HttpServletRequest, @Context info: UriInfo): Response {
        val fieldQuery = RequestFieldQuery(request, 1)
        // Returns status 200 with an empty page under the "spaceroles" key. That key is the only
        // difference from the /spaces stub.
        return Response.ok(EmptySequence.asJSONPage("spaceroles", info.absolutePath, fieldQuery)).build()
    }
}
