/*
 * Checks query, paging, field selection, deletion and role inheritance through the REST api. Each
 * test creates its own uniquely named data on the shared server, so tests do not depend on one
 * another's leftovers.
 */
package jetbrains.jetpass

import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DataSideTest {
    /**
     * Filled again for each test instance, since JUnit creates one instance per test method by
     * default.
     */
    private val systemAdmin = get("/roles?query=key:%20system-admin&fields=id").json["roles"][0]["id"].asText()

    /**
     * Answers the group id and the user ids, in the same order as the logins.
     */
    private fun groupWithUsers(name: String, vararg logins: String): Pair<String, List<String>> {
        val group = create("/usergroups", """{"name":"$name"}""")
        return group to logins.map { login -> create("/users", """{"login":"$login"}""").also { post("/usergroups/$group/users", """{"id":"$it"}""") } }
    }

    /**
     * Ordered by login descending, the users are fq-c, fq-b, fq-a. $skip=1 and $top=1 leave fq-b
     * alone, and total still counts all 3 before paging. Nested selection groups(id) trims each
     * group down to id.
     */
    @Test
    fun fieldQueryPagesAndSelectsNestedFields() {
        val (group, _) = groupWithUsers("paged", "fq-c", "fq-a", "fq-b")
        val page = get("/users?query=in:%20%7B$group%7D&orderBy=login%20desc&fields=id,login,groups(id)&\$skip=1&\$top=1").json
        assertEquals(3, page["total"].asInt())
        val user = page["users"].single()
        assertEquals("fq-b", user["login"].asText())
        assertEquals(listOf("groups", "id", "login"), user.fieldNames().asSequence().sorted().toList())
        assertEquals(listOf("id"), user["groups"].flatMap { it.fieldNames().asSequence().toList() }.distinct())
    }

    /**
     * Email is stored but left out when no fields are asked for.
     */
    @Test
    fun defaultSelectionIsIdAndNameLikeFields() {
        val user = create("/users", """{"login":"plain","name":"Plain","email":"plain@x.org"}""")
        assertEquals(listOf("id", "login", "name"), get("/users/$user").json.fieldNames().asSequence().sorted().toList())
    }

    /**
     * "and" joins two terms, and a bare "qt-" matches all three logins. Braces keep "Tom and
     * Jerry" as one value instead of splitting it on "and".
     */
    @Test
    fun queryTermsAreJoinedWithAnd() {
        val (group, _) = groupWithUsers("terms", "qt-1", "qt-2")
        create("/users", """{"login":"qt-3"}""")
        assertEquals(listOf("qt-2"), get("/users?query=in:%20%7B$group%7D%20and%20login:%20qt-2&fields=login").json.values("users", "login"))
        assertEquals(listOf("qt-1", "qt-2", "qt-3"), get("/users?query=qt-&orderBy=login&fields=login").json.values("users", "login"))
        create("/users", """{"login":"tj","name":"Tom and Jerry"}""")
        assertEquals(listOf("tj"), get("/users?query=name:%20%7BTom%20and%20Jerry%7D&fields=login").json.values("users", "login"))
    }

    /**
     * The successor inherits del-a's grant but not its group membership. Deleting del-b without a
     * successor removes its grant entirely. Naming a user as its own successor gives 400 and
     * leaves del-c in place.
     */
    @Test
    fun deleteRemovesReferencesOrHandsThemToTheSuccessor() {
        val (group, users) = groupWithUsers("del", "del-a", "del-b", "del-c")
        val project = create("/projects", """{"key":"DEL","name":"Del"}""")
        post("/users/${users[0]}/projectroles", """{"role":{"id":"$systemAdmin"},"project":{"id":"$project"}}""")
        assertEquals(204, delete("/users/${users[0]}?successor=${users[1]}").status)
        assertEquals(listOf("del-b", "del-c"), get("/usergroups/$group/users?fields=login").json.values("users", "login"))
        assertEquals(1, get("/users/${users[1]}/projectroles").json["total"].asInt())
        assertEquals(204, delete("/users/${users[1]}").status)
        assertEquals(400, delete("/users/${users[2]}?successor=${users[2]}").status)
        assertEquals(listOf("del-c"), get("/usergroups/$group/users?fields=login").json.values("users", "login"))
        assertEquals(0, get("/projectroles?query=project:%20%7B$project%7D").json["total"].asInt())
        assertEquals(404, get("/users/${users[1]}").status)
    }

    /**
     * The grant sits on the parent, so the child's own list is empty. The child's transitive list
     * and its member's transitive list both reach the grant.
     */
    @Test
    fun transitiveProjectRolesComeThroughParentGroups() {
        val project = create("/projects", """{"key":"TR","name":"Transitive"}""")
        val parent = create("/usergroups", """{"name":"parent"}""")
        val (child, users) = groupWithUsers("child", "tr-user")
        post("/usergroups/$parent/subgroups", """{"id":"$child"}""")
        val grant = post("/usergroups/$parent/projectroles", """{"role":{"id":"$systemAdmin"},"project":{"id":"$project"}}""").json["id"].asText()
        assertEquals(0, get("/usergroups/$child/projectroles").json["total"].asInt())
        assertEquals(listOf(grant), get("/usergroups/$child/transitiveprojectroles").json.values("projectRoles", "id"))
        assertEquals(listOf(grant), get("/users/${users[0]}/transitiveprojectroles").json.values("projectRoles", "id"))
    }
}
