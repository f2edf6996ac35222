/*
 * Drives the REST API through the Api helpers to test services and auth modules end to end. It
 * covers CRUD, the /services/me and header endpoints, link collections, untrusted redirect URIs,
 * credential resolution, password strength scoring and the merging of user details. The three
 * properties are read from the server when each test instance is built: the id of the password
 * auth module, the first project's id, and a JSON body that grants the system-admin role in that
 * project. Each test chains calls on server state, so later asserts depend on ids created earlier
 * in the same method.
 */
package jetbrains.jetpass

import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post
import jetbrains.jetpass.Api.userWithToken

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServicesTest {
    /**
     * JUnit Jupiter creates a new instance for each test method by default, so these lookups run
     * again before every test.
     */
    private val password = get("/authmodules/byurl/password?fields=id").json["id"].asText()
    private val global = get("/projects?fields=id").json["projects"][0]["id"].asText()
    /**
     * The role id comes from the first result of the system-admin query, so the query must match
     * at least one role or the [0] lookup fails.
     */
    private val grant = """{"role":{"id":"${get("/roles?query=system-admin&fields=id").json["roles"][0]["id"].asText()}"},"project":{"id":"$global"}}"""

    /**
     * Creates a userdetails entity that links an existing user to an auth module with a login and
     * password; the returned id is used later as the details id.
     */
    private fun details(user: String, module: String, login: String, pass: String) = create("/userdetails", """{"user":{"id":"$user"},"authModule":{"id":"$module"},"login":"$login","password":"$pass"}""")

    /**
     * Takes the value of the last field of the returned object, which these listings hold as their
     * item array, and maps each item to its id in order.
     */
    private fun ids(path: String) = get("$path?fields=id").json.last().map { it["id"].asText() }

    @Test
    fun serviceCrudSecretAndMe() {
        val s = create("/services", """{"key":"crud-s","name":"Crud","secret":"crud-secret","redirectUris":["http://a.org/cb"]}""")
        assertEquals("""{"redirectUris":["http://a.org/cb"]}""", get("/services/$s?fields=redirectUris").text)
        // The reply leaves out secret even though fields asks for it; it shows the new name, the
        // flag and the replaced URI list.
        assertEquals("""{"name":"Renamed","trusted":true,"redirectUris":["http://b.org/cb"]}""",
            post("/services/$s?fields=name,trusted,secret,redirectUris", """{"name":"Renamed","trusted":true,"redirectUris":["http://b.org/cb"]}""").text)
        // Using the service's secret as the token makes /services/me return this same service.
        assertEquals(s, get("/services/me?fields=id", "crud-secret").json["id"].asText())
        // With a user's token, /services/me answers 204 and no service.
        assertEquals(204, get("/services/me", userWithToken("me-user").second).status)
        // Deleting another service with successor set to s leaves the URIs of s unchanged; the
        // deleted service's URI is not carried over, as the next assert checks.
        delete("/services/" + create("/services", """{"key":"old-s","name":"Old","redirectUris":["http://old.org/cb"]}""") + "?successor=$s")
        assertEquals("""{"redirectUris":["http://b.org/cb"]}""", get("/services/$s?fields=redirectUris").text)
        delete("/services/$s")
        assertEquals(404, get("/services/$s").status)
    }

    @Test
    fun headerShowsServicesToMembersOfHeaderVisibleGroups() {
        // A service with a homeUrl and no header-visible groups shows in the header for any user.
        // Once a group is attached, it shows only after the user joins that group.
        val s = create("/services", """{"key":"hdr","name":"Hdr","homeUrl":"http://hdr"}""")
        val (user, token) = userWithToken("hdr-user")
        val group = create("/usergroups", """{"name":"hdr-group"}""")
        fun shown() = s in get("/services/header", token).json.values("", "id")
        assertTrue(shown())
        post("/services/$s/headervisiblegroups", """{"id":"$group"}""")
        assertTrue(!shown())
        post("/usergroups/$group/users", """{"id":"$user"}""")
        assertTrue(shown())
    }

    @Test
    fun serviceLinksAddAndRemove() {
        val s = "/services/" + create("/services", """{"key":"links","name":"Links"}""")
        val pr = post("$s/projectroles", grant).json["id"].asText()
        assertEquals(listOf(pr), ids("$s/projectroles"))
        delete("$s/projectroles/$pr")
        assertEquals(listOf<String>(), ids("$s/projectroles"))
        // For resources and permissions, posting a full body creates a new entity through the
        // link, and posting an id links an existing one. The list keeps insertion order, made
        // before existing. Removing the link only detaches the existing entity, so its own GET
        // still answers 200.
        for ((link, body) in listOf("resources" to """{"key":"lr","project":{"id":"$global"}}""", "permissions" to """{"key":"lp"}""")) {
            val made = post("$s/$link", body).json["id"].asText()
            val existing = create("/$link", body)
            post("$s/$link", """{"id":"$existing"}""")
            assertEquals(listOf(made, existing), ids("$s/$link"))
            delete("$s/$link/$existing")
            assertEquals(listOf(made), ids("$s/$link"))
            assertEquals(200, get("/$link/$existing").status)
        }
        val role = create("/roles", """{"key":"def-role","name":"Def"}""")
        post("$s/defaultroles", """{"id":"$role"}""")
        assertEquals(listOf(role), ids("$s/defaultroles"))
        delete("$s/defaultroles/$role")
        assertEquals(listOf<String>(), ids("$s/defaultroles"))
        // Viewers can be a user, a group or a service. Removing the group leaves the other two in
        // their original order.
        val viewers = listOf(create("/users", """{"login":"viewer"}"""), create("/usergroups", """{"name":"viewers"}"""), create("/services", """{"key":"viewer"}"""))
        viewers.forEach { post("$s/viewers", """{"id":"$it"}""") }
        delete("$s/viewers/${viewers[1]}")
        assertEquals(listOf(viewers[0], viewers[2]), ids("$s/viewers"))
    }

    @Test
    fun untrustedRedirectUrisAreAcceptedOrRejected() {
        val s = create("/services", """{"key":"uri","name":"Uri"}""")
        val uris = "/services/$s/untrustedredirecturis"
        // Each posted URI stays pending until it is accepted, rejected or deleted; the URI itself,
        // slashes included, goes into the path after the collection path.
        listOf("a", "b", "c").forEach { post(uris, """{"redirectURI":"http://$it.org/cb/x"}""") }
        // Accept answers 200 with an empty body and moves the URI into redirectUris. Reject and a
        // plain delete both drop their URIs, so the pending list ends empty and only a.org
        // remains.
        assertEquals(200 to "", post("$uris/http://a.org/cb/x/accept").let { it.status to it.text })
        assertEquals(200, delete("$uris/http://b.org/cb/x/reject").status)
        assertEquals(200, delete("$uris/http://c.org/cb/x").status)
        assertEquals(0, get(uris).json["total"].asInt())
        assertEquals("""{"redirectUris":["http://a.org/cb/x"]}""", get("/services/$s?fields=redirectUris").text)
        // Across the operations of all links in the metadata, single() requires exactly one named
        // accept. Its missing responseBodyType matches the empty accept reply above.
        val accepts = get("/services/metadata").json["links"].flatMap { it["operations"] }.filter { it["name"].asText() == "accept" }
        assertEquals(null, accepts.single()["responseBodyType"])
    }

    @Test
    fun authModulesDetailsResolveTestAndRevoke() {
        val module = create("/authmodules", """{"name":"Other","url":"other-url"}""")
        assertEquals(module, get("/authmodules/byurl/other-url").json["id"].asText())
        val group = create("/usergroups", """{"name":"auto-join"}""")
        // Creating details for a user in a module that has an auto-join group adds that user to
        // the group, as the next assert shows.
        post("/authmodules/$module/autojoingroups", """{"id":"$group"}""")
        val user = create("/users", """{"login":"am-user"}""")
        details(user, module, "am", "pw")
        assertEquals(listOf(user), ids("/usergroups/$group/users"))
        // The test call on this module answers 404, while the password module's test below reports
        // authenticated.
        assertEquals(404, get("/authmodules/$module/test").status)
        delete("/authmodules/$module")
        assertEquals(404, get("/authmodules/$module").status)
        // From here the password module is used. The details start with pw-1, and the update
        // changes the login to am2 and the password to pw-2; the update reply omits password even
        // though it was requested.
        val pd = details(user, password, "am", "pw-1")
        fun resolve(pass: String) = post("/authmodules/$password/resolve", """{"username":"am2","password":"$pass"}""")
        assertEquals("""{"login":"am2"}""", post("/userdetails/$pd?fields=login,password", """{"login":"am2","password":"pw-2"}""").text)
        // Resolve matches both username and password, so only the current password pw-2 finds the
        // details and the old pw-1 gives 404.
        assertEquals(pd, resolve("pw-2").json["id"].asText())
        assertEquals(404, resolve("pw-1").status)
        assertEquals("""{"authenticated":true}""", get("/authmodules/$password/test?username=am2&password=pw-2").text)
        // Revoke answers 204, and afterwards even the current password no longer resolves.
        assertEquals(204, post("/userdetails/$pd/revoke").status)
        assertEquals(404, resolve("pw-2").status)
    }

    @Test
    fun passwordStrengthRule() {
        val user = create("/users", """{"login":"strongman"}""")
        // Sends {} when p is null, otherwise the value; q appends user or username query
        // parameters.
        fun score(p: String?, q: String = "") = post("/authmodules/password/strength$q", if (p == null) "{}" else """{"value":"$p"}""").json["score"].asInt()
        // Null and a three-letter word score 0, eight lowercase letters score 1, mixed case with
        // digits and a symbol scores 3, and the same with three more letters scores 4.
        assertEquals(listOf(0, 0, 1, 3, 4), listOf(null, "abc", "abcdefgh", "Abcdefgh12!", "Abcdefgh12!xyz").map { score(it) })
        // A password that embeds the given user's login, here with its first letter capitalized,
        // or one of the repeated username values scores only 2.
        assertEquals(2, score("Strongman12!x", "?user=$user"))
        assertEquals(2, score("Abc-carl-12!x", "?username=bob&username=carl"))
    }

    @Test
    fun mergeDetailsValidationAuthenticateAndMerge() {
        val (me, token) = userWithToken("merger")
        val other = create("/users", """{"login":"merged"}""")
        val module = create("/authmodules", """{"name":"Merge","url":"merge-url"}""")
        // The other user gets details in a new module, a group and a project role; the merge below
        // moves all three to me.
        details(other, module, "mg", "mg-pw")
        val group = create("/usergroups", """{"name":"merged-group"}""")
        post("/usergroups/$group/users", """{"id":"$other"}""")
        val pr = post("/users/$other/projectroles", grant).json["id"].asText()
        // Posts with the caller's token by default; a service secret can be passed as t instead.
        fun auth(body: String, t: String = token) = post("/mergedetails/authenticate?fields=foundUsers(id)", body, t)
        val valid = """{"userId":"$me","credentials":{"username":"mg","password":"mg-pw"}}"""
        assertEquals(listOf(other), auth(valid).json.values("foundUsers", "id"))
        // A missing password is rejected with a validation error that names
        // CredentialsJSON.password.
        assertEquals("""{"error":"CredentialsJSON.password must not be empty"}""", auth("""{"userId":"$me","credentials":{"username":"mg"}}""").text)
        create("/services", """{"key":"mgs","secret":"mg-secret"}""")
        // With a service's secret as the token, authenticate is refused because only users may
        // call it.
        assertEquals("""{"error":"Operation is supported only for users"}""", auth(valid, "mg-secret").text)
        // After the merge, other is gone and me holds its group and project role, and me's details
        // include both logins, mg and merger.
        post("/mergedetails/merge", """{"userId":"$me","foundUsers":[{"id":"$other"}],"createHubDetails":true}""", token)
        assertEquals(404, get("/users/$other").status)
        val merged = get("/users/$me?fields=groups(id),projectRoles(id),details(login)").json
        assertTrue(group in merged.values("groups", "id"))
        assertEquals(listOf(pr), merged.values("projectRoles", "id"))
        assertEquals(listOf("mg", "merger"), merged.values("details", "login"))
    }
}
