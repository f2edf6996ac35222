/*
 * Tests the user endpoints end to end through the Api helpers: CRUD with auto-join groups,
 * invitations, the current and guest user, personal data export and erasure, merging and end-user
 * agreement consent. It also covers contact verification, linked collections, SSH keys and
 * permanent tokens. The init block runs for each test instance: it sets the agreement text
 * property and records consent for the caller. The endUserAgreementConsent test shows that without
 * this consent /users answers 403. Small helpers create users and projects, build a system-admin
 * grant body, and run an add, list and remove round on a link collection.
 */
package jetbrains.jetpass

import jetbrains.jetpass.Api.call
import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UsersTest {
    init {
        // Runs before every test method, because JUnit builds a new instance for each test by
        // default.
        System.setProperty("jetpass.eua.text", "Terms")
        post("/users/endUserAgreementConsent")
    }

    /**
     * The bare base64 part of an SSH public key, with no type prefix or comment, and the
     * fingerprint the server reports for it. The merge and SSH key tests share both values.
     */
    private val key = "AAAAC3NzaC1lZDI1NTE5AAAAIBgeAfnjtbFEGYF0xdabp0EOe1nqeYlTg9CZBe+L3e+d"
    private val fingerPrint = "d2:25:01:80:f6:ed:14:cd:6c:b4:57:40:8c:da:44:ab"

    private fun user(login: String) = create("/users", """{"login":"$login"}""")

    private fun project(key: String) = create("/projects", """{"key":"$key","name":"$key"}""")

    /**
     * The query is the URL-encoded form of key: system-admin, and [0] takes the first matching
     * role.
     */
    private fun roleIn(project: String) =
        """{"role":{"id":"${get("/roles?query=key:%20system-admin").json["roles"][0]["id"].asText()}"},"project":{"id":"$project"}}"""

    /**
     * holder is a path such as /users/{id}, /usergroups/{id} or /projectteams/{id}; the function
     * returns the id of the new project role.
     */
    private fun grant(holder: String, project: String) = post("$holder/projectroles", roleIn(project)).json["id"].asText()

    /**
     * The link must start empty: after one add and one remove, total must be 0. items names the
     * array field in the listing, for example projectRoles.
     */
    private fun addListRemove(link: String, body: String, items: String) {
        val key = post("$link?fields=id", body).json["id"].asText()
        assertEquals(listOf(key), get("$link?fields=id").json.values(items, "id"))
        delete("$link/$key")
        assertEquals(0, get(link).json["total"].asInt())
    }

    @Test
    fun crudAndAutoJoin() {
        val auto = create("/usergroups", """{"name":"auto","autoJoin":true}""")
        val user = create("/users", """{"login":"crud","email":"c@x.org","profile":{"locale":"it"}}""")
        assertEquals("""{"profile":{"locale":"it"}}""", get("/users/$user?fields=profile(locale)").text)
        // The first group is dropped because the user also belongs to a default group, which the
        // merge test shows listed first as All Users; the rest must be exactly the auto-join
        // group.
        assertEquals(listOf(auto), get("/users/$user/groups").json.values("userGroups", "id").drop(1))
        delete("/usergroups/$auto")
        // fields limits the reply, which shows the unchanged email together with banned set to
        // true.
        assertEquals("""{"email":"c@x.org","banned":true}""", post("/users/$user?fields=email,banned", """{"banned":true}""").text)
        delete("/users/$user")
        assertEquals(404, get("/users/$user").status)
    }

    @Test
    fun invite() {
        val group = create("/usergroups", """{"name":"invitees"}""")
        // Two emails produce two users, returned in request order, whose logins are the part
        // before the @.
        assertEquals("""[{"login":"zed","email":"zed@x.org"},{"login":"amy","email":"amy@y.org"}]""",
            post("/users/invite?email=zed@x.org&email=amy@y.org&group=$group&fields=login,email").text)
        assertEquals(2, get("/usergroups/$group/users").json["total"].asInt())
        // With the group parameter left empty, the new user still has exactly one group.
        assertEquals(1, post("/users/invite?email=solo@x.org&group=&fields=groups").json[0]["groups"].size())
        // With no email parameter, the reply is an empty array.
        assertEquals("[]", post("/users/invite").text)
    }

    @Test
    fun meAndGuest() {
        assertEquals("me", get("/users/me", Api.userWithToken("me").second).json["login"].asText())
        create("/services", """{"name":"me-service","secret":"me-secret"}""")
        // With a service secret as the token, /users/me answers 204.
        assertEquals(204, get("/users/me", "me-secret").status)
        assertEquals("""{"login":"guest","guest":true}""", get("/users/guest?fields=login,guest").text)
    }

    @Test
    fun personalDataAndErasure() {
        val user = create("/users", """{"login":"pd","name":"Pd"}""")
        // Asking for text/csv returns an attachment with one quoted key,value row per field,
        // separated by CRLF.
        val csv = call("GET", "/users/$user/data", null, ROOT, "Accept" to "text/csv")
        assertTrue(csv.header("Content-Disposition")!!.startsWith("attachment"))
        assertTrue("\"login\",\"pd\"\r\n\"name\",\"Pd\"" in csv.text)
        // For the caller behind ROOT, the JSON export of /users/me/data shows login admin.
        assertEquals("admin", call("GET", "/users/me/data", null, ROOT, "Accept" to "application/json").json["login"].asText())
        // Erasure replaces the login with anonymous- plus a suffix, and the reply holds only
        // login, so name is gone.
        assertTrue(post("/users/$user/data/erase?fields=login,name").text.matches(Regex("""\{"login":"anonymous-[^"]+"}""")))
    }

    @Test
    fun mergeKeepsTheFirstWithTheOthersLinks() {
        val first = user("ma")
        val (other, token) = Api.userWithToken("mb")
        post("/users/$other/groups", """{"id":"${create("/usergroups", """{"name":"mg"}""")}"}""")
        val grant = grant("/users/$other", project("MRG"))
        post("/users/$other/sshpublickeys", """{"data":"$key"}""")
        // Merge keeps the first listed user: it takes the name from the query and receives the
        // other's group, project role and SSH key.
        assertEquals("""{"name":"M","groups":[{"name":"All Users"},{"name":"mg"}],"projectRoles":[{"id":"$grant"}],"sshPublicKeys":[{"fingerPrint":"$fingerPrint"}]}""",
            post("/users/merge?name=M&fields=name,groups(name),projectRoles(id),sshPublicKeys(fingerPrint)", """[{"id":"$first"},{"id":"$other"}]""").text)
        // The other user's token now resolves to the kept user, ma, while the other's own id
        // answers 404.
        assertEquals("ma", get("/users/me", token).json["login"].asText())
        assertEquals(404, get("/users/$other").status)
    }

    @Test
    fun endUserAgreementConsent() {
        // Posting consent reports version 1.0 as accepted; deleting the consent then makes /users
        // answer 403.
        assertEquals("""{"accepted":true,"majorVersion":1,"minorVersion":0}""", post("/users/endUserAgreementConsent").text)
        delete("/users/endUserAgreementConsent")
        assertEquals(403, get("/users").status)
    }

    @Test
    fun verifyContactAndRemoveLocale() {
        val user = user("contact")
        post("/users/$user", """{"profile":{"locale":"de"}}""")
        // The reply shows the new email as unverified, together with the current locale;
        // removeLocale then leaves profile empty.
        assertEquals("""{"email":"new@x.org","emailVerified":false,"locale":"de"}""", post("/users/$user/verifyContact", """{"email":"new@x.org"}""").text)
        assertEquals(204, post("/users/$user/removeLocale").status)
        assertEquals("""{"profile":{}}""", get("/users/$user?fields=profile(locale)").text)
    }

    @Test
    fun detailsAndProjectRoles() {
        val user = user("det")
        val module = get("/authmodules").json["authModules"][0]["id"]
        // module is a JsonNode, so it is placed into the body already quoted, with no added
        // quotes.
        post("/userdetails", """{"user":{"id":"$user"},"authModule":{"id":$module},"login":"dl"}""")
        assertEquals("dl", get("/users/$user/userdetails?fields=login").json["userDetails"][0]["login"].asText())
        addListRemove("/users/$user/projectroles", roleIn(project("PR")), "projectRoles")
    }

    @Test
    fun transitiveProjectRoles() {
        val user = user("trans")
        val project = project("TRA")
        val team = get("/projects/$project?fields=team(id)").json["team"]["id"].asText()
        post("/projectteams/$team/users", """{"id":"$user"}""")
        val allUsers = get("/users/$user/groups").json["userGroups"][0]["id"].asText()
        // The user gets one grant directly, one through the All Users group (the first of its
        // groups) and one through the project team it joined. transitiveprojectroles must return
        // exactly these three, compared as sets.
        val grants = listOf("/users/$user", "/usergroups/$allUsers", "/projectteams/$team").map { grant(it, project) }.toSet()
        assertEquals(grants, get("/users/$user/transitiveprojectroles").json.values("projectRoles", "id").toSet())
    }

    @Test
    fun groups() {
        val user = user("grp")
        val (group, other) = listOf("grp-in", "grp-out").map { create("/usergroups", """{"name":"$it"}""") }
        post("/users/$user/groups", """{"id":"$group"}""")
        val ids = get("/users/$user/groups").json.values("userGroups", "id")
        assertEquals(listOf(group), ids.drop(1))
        // ids[0] is the default group and is still reachable by id. A group the user is not in
        // answers 404, and so does the joined group after its removal.
        assertEquals(200, get("/users/$user/groups/${ids[0]}").status)
        assertEquals(404, get("/users/$user/groups/$other").status)
        delete("/users/$user/groups/$group")
        assertEquals(404, get("/users/$user/groups/$group").status)
    }

    @Test
    fun sshKeyFingerprintIsMd5OfTheBlob() {
        val user = user("ssh")
        // Sent as type, base64 and comment, the key reports the shared fingerprint. Data that is
        // not base64 gives 400, and the key is deleted by its fingerprint.
        assertEquals(fingerPrint, post("/users/$user/sshpublickeys", """{"data":"ssh-ed25519 $key me@host"}""").json["fingerPrint"].asText())
        assertEquals(400, post("/users/$user/sshpublickeys", """{"data":"ssh-rsa not-base64!"}""").status)
        delete("/users/$user/sshpublickeys/$fingerPrint")
        assertEquals(0, get("/users/$user/sshpublickeys").json["total"].asInt())
    }

    @Test
    fun licensesAndFavoriteProjects() {
        val user = user("fav")
        addListRemove("/users/$user/licenses", """{"name":"lic"}""", "licenseSettings")
        addListRemove("/users/$user/favoriteprojects", """{"id":"${project("FAV")}"}""", "projects")
    }

    @Test
    fun refreshTokensAndApprovedScopesAreOnlyListed() {
        // These two links only support listing: each starts empty for the caller, and POST answers
        // 405.
        for (link in listOf("refreshtokens", "approvedscopes")) {
            assertEquals(0, get("/users/me/$link").json["total"].asInt())
            assertEquals(405, post("/users/me/$link", "{}").status)
        }
    }

    @Test
    fun permanentTokenAuthenticatesUntilRemoved() {
        val user = user("pt")
        val token = post("/users/$user/permanenttokens", """{"name":"ci"}""").json
        val secret = token["secret"].asText()
        assertEquals("pt", get("/users/me", secret).json["login"].asText())
        // The secret appears only in the creation reply; listing with fields=name,secret returns
        // the name alone. After the token is deleted by id, the secret gives 401.
        assertEquals("""[{"name":"ci"}]""", get("/users/$user/permanenttokens?fields=name,secret").json["permanentTokens"].toString())
        delete("/users/$user/permanenttokens/${token["id"].asText()}")
        assertEquals(401, get("/users/me", secret).status)
    }
}
