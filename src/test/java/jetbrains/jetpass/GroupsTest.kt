/*
 * Covers user groups and project teams through the REST api: parent links and moves, membership,
 * project roles, the mixed and forest listings, merging groups, and absorbing groups into teams.
 * The small helpers at the top build JSON bodies and read ids, lists and totals. Each test uses
 * its own name prefix, so its queries match only its own data even on the shared server.
 */
package jetbrains.jetpass

import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GroupsTest {
    private val role = get("/roles?query=key:%20system-admin&fields=id").json["roles"][0]["id"].asText()

    /**
     * With no parent the template writes "parent":null, leaving the server to place the group
     * under All Users.
     */
    private fun group(name: String, parent: String? = null) = create("/usergroups", """{"name":"$name","parent":${parent?.let { """{"id":"$it"}""" }}}""")
    private fun user(login: String) = create("/users", """{"login":"$login"}""")
    private fun add(path: String, id: String) = post(path, """{"id":"$id"}""")
    private fun project(key: String) = create("/projects", """{"key":"$key","name":"$key"}""")
    /**
     * Creates a project and reads back the team that comes with it; teams are never created
     * directly.
     */
    private fun team(key: String) = get("/projects/${project(key)}?fields=team(id)").json["team"]["id"].asText()
    /**
     * Selects only the listed field, so values reads that field from each item.
     */
    private fun list(path: String, items: String, field: String = "login") = get("$path?fields=$field").json.values(items, field)
    private fun total(path: String) = get(path).json["total"].asInt()
    private fun parent(group: String) = get("/usergroups/$group?fields=parent(name)").json["parent"]["name"].asText()

    /**
     * The update reply must equal the posted JSON text exactly, so the server must keep the field
     * order.
     */
    @Test
    fun groupCrudAndRoot() {
        assertEquals("All Users", get("/usergroups/root").json["name"].asText())
        val top = group("crud-top")
        assertEquals("All Users", parent(top))
        """{"description":"d","autoJoin":true}""".let { assertEquals(it, post("/usergroups/$top?fields=description,autoJoin", it).text) }
        assertEquals(204, delete("/usergroups/$top").status)
        assertEquals(404, get("/usergroups/$top").status)
    }

    @Test
    fun groupProjectRoles() {
        val g = group("pr")
        val grant = post("/usergroups/$g/projectroles", """{"role":{"id":"$role"},"project":{"id":"${project("PR")}"}}""").json["id"].asText()
        assertEquals(listOf(grant), list("/usergroups/$g/projectroles", "projectRoles", "id"))
        delete("/usergroups/$g/projectroles/$grant")
        assertEquals(0, total("/usergroups/$g/projectroles"))
    }

    /**
     * b lives under a, and c is moved under b. Subgroup lookups are direct only, so c is 404 under
     * a. Moving a under its own child b and making a its own parent both give 400. Unlinking c
     * puts it back under All Users.
     */
    @Test
    fun subgroupsMoveAndReturnToAllUsers() {
        val a = group("sg-a")
        val b = group("sg-b", a)
        val c = group("sg-c")
        add("/usergroups/$b/subgroups", c)
        assertEquals(listOf("sg-c"), list("/usergroups/$b/subgroups", "userGroups", "name"))
        assertEquals(404, get("/usergroups/$a/subgroups/$c").status)
        assertEquals(listOf(400, 400), listOf(add("/usergroups/$b/subgroups", a).status, post("/usergroups/$a", """{"parent":{"id":"$a"}}""").status))
        delete("/usergroups/$b/subgroups/$c")
        assertEquals("All Users", parent(c))
    }

    @Test
    fun groupUsers() {
        val g = group("us")
        val u = user("us-1")
        add("/usergroups/$g/users", u)
        assertEquals(200, get("/usergroups/$g/users/$u").status)
        assertEquals(404, get("/usergroups/$g/users/${user("us-2")}").status)
        delete("/usergroups/$g/users/$u")
        assertEquals(0, total("/usergroups/$g/users"))
    }

    /**
     * The query mx matches groups mx-1 and mx-2 and the team named "MX Team". total is 3 and
     * counts both kinds before $top=1 cuts items to 1, while the per-kind totals are 2 groups and
     * 1 team.
     */
    @Test
    fun mixedCountsBeforePaging() {
        group("mx-1")
        group("mx-2")
        project("MX")
        val page = get("/usergroups/mixed?query=mx&\$top=1").json
        assertEquals("3 1 2 1", "${page["total"]} ${page["items"].size()} ${page["totalGroups"]} ${page["totalTeams"]}")
    }

    /**
     * Without caret the cursor sits at the end, inside "own", so ownUsers is suggested. caret=2
     * falls inside "name", so name is suggested.
     */
    @Test
    fun mixedQueryAssist() {
        val assist = "/usergroups/mixed/queryAssist?query=name:%20x%20and%20own"
        assertEquals("[\"ownUsers\"]", get(assist).json["suggestions"].toString())
        assertEquals("[\"name\"]", get("$assist&caret=2").json["suggestions"].toString())
    }

    /**
     * Chain fo-a > fo-b > fo-c. Querying only fo-c returns the single root and fo-a as implicit
     * nodes, shown only as ancestors, while fo-c itself is not implicit. Querying "fo-" matches
     * all three: fo-a is no longer implicit, and the root carries no queriedSingleton value.
     */
    @Test
    fun forestMarksImplicitAndQueriedSingleton() {
        group("fo-c", group("fo-b", group("fo-a")))
        val root = get("/usergroups/forest?query=name:%20fo-c").json.single()
        val a = root["subgroups"].single()
        val c = a["subgroups"].single()["subgroups"].single()
        assertEquals("true true true false", "${root["implicit"]} ${root["queriedSingleton"]} ${a["implicit"]} ${c["implicit"]}")
        val all = get("/usergroups/forest?query=fo-").json.single()
        assertEquals("null false", "${all["queriedSingleton"]} ${all["subgroups"].single()["implicit"]}")
    }

    /**
     * The first group listed survives. It takes the parentGroup given, gains mg-u2, and inherits
     * the second group's grant, while the second group disappears.
     */
    @Test
    fun mergeIntoTheFirstGroup() {
        val parent = group("mg-parent")
        val first = group("mg-1")
        val second = group("mg-2")
        add("/usergroups/$first/users", user("mg-u1"))
        add("/usergroups/$second/users", user("mg-u2"))
        post("/usergroups/$second/projectroles", """{"role":{"id":"$role"},"project":{"id":"${project("MG")}"}}""")
        val m = post("/usergroups/merge?parentGroup=$parent&fields=id,parent(id),users(login),projectRoles", """[{"id":"$first"},{"id":"$second"}]""").json
        assertEquals("$first $parent [mg-u1, mg-u2] 1", "${m["id"].asText()} ${m["parent"]["id"].asText()} ${m.values("users", "login")} ${m["projectRoles"].size()}")
        assertEquals(404, get("/usergroups/$second").status)
    }

    /**
     * When a group is merged with its parent, the survivor takes the removed group's parent.
     * Merging low into top puts low under All Users, where top was, and middle, formerly under
     * top, now sits under low.
     */
    @Test
    fun mergeWithItsParentTakesTheParentsParent() {
        val parent = group("mp-parent", group("mp-grand"))
        val child = group("mp-child", parent)
        post("/usergroups/merge", """[{"id":"$child"},{"id":"$parent"}]""")
        assertEquals("mp-grand", parent(child))
        val top = group("mp-top")
        val middle = group("mp-middle", top)
        val low = group("mp-low", middle)
        post("/usergroups/merge", """[{"id":"$low"},{"id":"$top"}]""")
        assertEquals(listOf("All Users", "mp-low"), listOf(low, middle).map { parent(it) })
    }

    /**
     * Teams can be listed, read and updated, but creating or deleting one directly answers 405.
     * The team name is the project name followed by " Team".
     */
    @Test
    fun teamsAreNotCreatedOrDeleted() {
        val t = team("TM")
        assertEquals(true, t in list("/projectteams", "projectTeams", "id"))
        assertEquals("TM Team", get("/projectteams/$t").json["name"].asText())
        assertEquals(200, post("/projectteams/$t", "{}").status)
        assertEquals(405, post("/projectteams", "{}").status)
        assertEquals(405, delete("/projectteams/$t").status)
    }

    /**
     * Team users list own users first, then each group's users in link order. Unlinking with
     * keepUsers=true leaves tg-1 among the team's users, while a plain unlink drops tg-2.
     */
    @Test
    fun teamGroupsUsersAndKeepUsers() {
        val t = team("TG")
        val kept = group("tg-kept")
        val dropped = group("tg-dropped")
        val own = user("tg-own")
        add("/usergroups/$kept/users", user("tg-1"))
        add("/usergroups/$dropped/users", user("tg-2"))
        add("/projectteams/$t/groups", kept)
        add("/projectteams/$t/groups", dropped)
        add("/projectteams/$t/users", own)
        assertEquals(listOf("tg-own", "tg-1", "tg-2"), list("/projectteams/$t/users", "users"))
        assertEquals(listOf("tg-own"), list("/projectteams/$t/ownusers", "ownUsers"))
        assertEquals(404, get("/projectteams/$t/groups/${group("tg-out")}").status)
        delete("/projectteams/$t/users/$own")
        delete("/projectteams/$t/groups/$kept?keepUsers=true")
        delete("/projectteams/$t/groups/$dropped")
        assertEquals(0, total("/projectteams/$t/groups"))
        assertEquals(listOf("tg-1"), list("/projectteams/$t/users", "users"))
    }

    /**
     * The grant names no project; the reply shows the team's own project TR2.
     */
    @Test
    fun teamProjectRoles() {
        val t = team("TR2")
        val grant = post("/projectteams/$t/projectroles?fields=id,project(key)", """{"role":{"id":"$role"}}""").json
        assertEquals("TR2", grant["project"]["key"].asText())
        delete("/projectteams/$t/projectroles/${grant["id"].asText()}")
        assertEquals(0, total("/projectteams/$t/projectroles"))
    }

    /**
     * absorbMembers=true copies the group's users into ownUsers without linking the group, so
     * groups is absent. Without the flag, the group itself is linked.
     */
    @Test
    fun absorbMembersOrGroups() {
        val t = team("AB")
        val g = group("ab-g")
        add("/usergroups/$g/users", user("ab-u"))
        val team = post("/projectteams/$t/absorb?absorbMembers=true&fields=id,ownUsers(login),groups(id)", """[{"id":"$g"}]""").json
        assertEquals("$t [ab-u] null", "${team["id"].asText()} ${team.values("ownUsers", "login")} ${team["groups"]}")
        assertEquals(listOf(g), post("/projectteams/$t/absorb?fields=groups(id)", """[{"id":"$g"}]""").json.values("groups", "id"))
    }
}
