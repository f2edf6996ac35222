/*
 * Exercises behaviour shared by all resources: generic CRUD, token checks, 405 answers for
 * unsupported operations, metadata, and a slow request body not blocking other requests.
 */
package jetbrains.jetpass

import java.net.Socket
import java.net.URI

import jetbrains.jetpass.Api.base
import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FrameworkTest {
    /**
     * With orderBy key desc, crud-2 sorts before crud. A partial update changes name and leaves
     * key untouched. The prefix "ke" makes queryAssist suggest key.
     */
    @Test
    fun genericCrudOfARootResource() {
        val role = create("/roles", """{"key":"crud","name":"Crud role"}""")
        create("/roles", """{"key":"crud-2","name":"Another"}""")
        assertEquals("Crud role", get("/roles/$role").json["name"].asText())
        assertEquals(listOf("crud-2", "crud"), get("/roles?query=crud&orderBy=key%20desc&fields=key").json.values("roles", "key"))
        assertEquals("Renamed", post("/roles/$role?fields=name,description", """{"name":"Renamed"}""").json["name"].asText())
        assertEquals("crud", get("/roles/$role?fields=key").json["key"].asText())
        assertEquals(204, delete("/roles/$role").status)
        assertEquals(404, get("/roles/$role").status)
        assertEquals(listOf("key"), get("/roles/queryAssist?query=ke").json["suggestions"].map { it.asText() })
    }

    @Test
    fun callsWithoutAValidTokenAreUnauthorized() {
        assertEquals(401, get("/users", token = null).status)
        assertEquals(401, get("/users", token = "wrong").status)
    }

    @Test
    fun unsupportedOperationsAnswer405() {
        assertEquals(405, post("/hubfeatures", """{"key":"new"}""").status)
        assertEquals(405, get("/metrics/queryAssist").status)
        val migration = get("/migrations").json["migrations"][0]["id"].asText()
        assertEquals(405, get("/migrations/$migration").status)
    }

    /**
     * Metadata must list the extra query parameters that some endpoints accept: archived on the
     * projects list and keepUsers when unlinking team groups.
     */
    @Test
    fun metadataNamesTheQueryParametersTheOverridesAdd() {
        assertEquals("archived", get("/projects/metadata").json["getAllMethod"]["queryParams"][0].asText())
        val groups = get("/projectteams/metadata").json["links"].single { it["path"].asText() == "groups" }
        assertEquals("keepUsers", groups["deleteMethod"]["queryParams"][0].asText())
        assertEquals("Metric", get("/metrics/metadata").json["entityName"].asText())
    }

    /**
     * Over a raw socket, sends headers declaring 99 body bytes but sends only "{". After a 500 ms
     * wait, an ordinary GET must still finish within 5 seconds (5_000_000_000 ns). This is checked
     * for a zip upload and for a JSON update, and use closes each socket afterwards.
     */
    @Test
    fun aBodyStillArrivingDoesNotHoldUpOtherCalls() {
        val role = create("/roles", """{"key":"slow"}""")
        for ((path, type) in listOf("widgets/preview" to "application/zip", "roles/$role" to "application/json")) {
            Socket("127.0.0.1", URI(base).port).use {
                it.getOutputStream().write("POST /api/rest/$path HTTP/1.1\r\nHost: x\r\nAuthorization: Bearer $ROOT\r\nContent-Type: $type\r\nContent-Length: 99\r\n\r\n{".toByteArray())
                Thread.sleep(500)
                val start = System.nanoTime()
                assertEquals(200, get("/hubfeatures").status)
                assertTrue(System.nanoTime() - start < 5_000_000_000)
            }
        }
    }
}
