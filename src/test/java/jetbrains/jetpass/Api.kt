/*
 * Starts the server once per test JVM and gives tests short helpers for calling its REST api. The
 * first read of base sets the system properties, calls start() and builds the base URL. Every
 * helper funnels into call, which attaches the body, the bearer token and any extra headers and
 * wraps the answer in a Reply.
 */
package jetbrains.jetpass

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.jetpass.hosted.start

import org.eclipse.jetty.server.ServerConnector

const val ROOT = "test-root-token"

/**
 * Keeps the raw bytes so callers can decode them as text, JSON or a chosen charset. header lookups
 * ignore case.
 */
class Reply(val status: Int, val body: ByteArray, val headers: HttpHeaders) {
    val text: String get() = String(body)
    val json: JsonNode get() = Api.mapper.readTree(body)
    fun header(name: String): String? = headers.firstValue(name).orElse(null)
}

/**
 * The server, started once per test JVM on a free port, and calls to it.
 */
object Api {
    val mapper = ObjectMapper()
    val dataDir = Files.createTempDirectory("jetpass").toFile()
    private val client = HttpClient.newHttpClient()

    /**
     * The properties are set before start() is called. Port 0 binds any free port, and the real
     * port is then read back from the first connector.
     */
    val base: String by lazy {
        System.setProperty("jetpass.port", "0")
        System.setProperty("jetpass.root.token", ROOT)
        System.setProperty("jetpass.data", dataDir.path)
        "http://127.0.0.1:${(start().connectors[0] as ServerConnector).localPort}/api/rest"
    }

    fun call(method: String, path: String, body: Any? = null, token: String? = ROOT, vararg headers: Pair<String, String>): Reply {
        // Null sends no body, a ByteArray is sent as is, and anything else is sent via toString.
        val request = HttpRequest.newBuilder(URI(base + path)).method(method, when (body) {
            null -> HttpRequest.BodyPublishers.noBody()
            is ByteArray -> HttpRequest.BodyPublishers.ofByteArray(body)
            else -> HttpRequest.BodyPublishers.ofString(body.toString())
        })
        // Only string bodies are marked as JSON, so byte uploads carry just the headers passed in.
        if (body is String) request.header("Content-Type", "application/json")
        // A null token sends no Authorization header at all.
        token?.let { request.header("Authorization", "Bearer $it") }
        headers.forEach { (name, value) -> request.header(name, value) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).let { Reply(it.statusCode(), it.body(), it.headers()) }
    }

    fun get(path: String, token: String? = ROOT) = call("GET", path, token = token)

    fun post(path: String, body: Any? = null, token: String? = ROOT) = call("POST", path, body, token)

    fun delete(path: String, token: String? = ROOT) = call("DELETE", path, token = token)

    /** Creates an item and answers its id. */
    fun create(path: String, body: String): String = post(path, body).json["id"].asText()

    /** A new user and a permanent token that authenticates as it. */
    fun userWithToken(login: String): Pair<String, String> {
        val user = create("/users", """{"login":"$login"}""")
        // Asks for fields=secret so that the reply to creating the token includes the secret.
        return user to post("/users/$user/permanenttokens?fields=secret", """{"name":"test"}""").json["secret"].asText()
    }
}

/** The values of one field of the items of a page or list. */
fun JsonNode.values(items: String, field: String): List<String> = (if (isArray) this else this[items]).map { it[field].asText() }
