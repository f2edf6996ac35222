/*
 * Answers GET /dashboard/data/{key} with an empty JSON object for any key and accepts POST to the
 * same path without reading or storing anything; one shared instance serves all requests.
 */
package jetbrains.jetpass.rest.api.dashboard

import javax.inject.Singleton
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

@Singleton
@Path("/dashboard/data")
class DataResource {

    @GET
    @Path("/{key}")
    @Produces("application/json; charset=UTF-8")
    fun get(@PathParam("key") key: String): String {
        return "{}"
    }

    @POST
    @Path("/{key}")
    fun post() {
        // do nothing
    }
}
