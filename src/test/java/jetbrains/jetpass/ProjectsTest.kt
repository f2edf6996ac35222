/*
 * Covers projects and the data that hangs off them: icons, archiving, visibility by role, merges,
 * successors, resources and teams per role. It also covers role merging and permissions, the
 * permission cache read by a trusted service, and backup downloads. global holds the id of the
 * global project, which several tests grant roles on or compare against.
 */
package jetbrains.jetpass

import java.io.File

import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post
import jetbrains.jetpass.Api.userWithToken

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectsTest {
    private val global = get("/projects/global?fields=id").json["id"].asText()

    private fun project(key: String) = create("/projects", """{"key":"$key"}""")

    private fun role(key: String) = create("/roles", """{"key":"$key"}""")

    private fun user(login: String) = create("/users", """{"login":"$login"}""")

    /**
     * Grants role in project to the user, group or team at holder and answers the grant's id.
     */
    private fun grant(holder: String, role: String, project: String) =
        post("$holder/projectroles", """{"role":{"id":"$role"},"project":{"id":"$project"}}""").json["id"].asText()

    /**
     * The list is read as the given caller, so visibility rules apply.
     */
    private fun keys(path: String, items: String, token: String = ROOT) = get(path, token).json.values(items, "key")

    /**
     * The data URI icon is served with its own content type, and its first four characters are
     * checked. Archived projects show only when archived=true. Deleting a project removes its
     * team. A bad iconUrl gives 400 and creates nothing. The SVG body is decoded as UTF-8
     * explicitly because Reply.text uses the platform default.
     */
    @Test
    fun projectCrudArchivedFilterAndIconUpload() {
        val p = create("/projects", """{"key":"CRUD","iconUrl":"data:image/gif;base64,R0lGODlh"}""")
        val team = get("/projects/$p?fields=team(id)").json["team"]["id"].asText()
        val icon = get("/projects/$p/icon")
        assertEquals(listOf("image/gif", "GIF8"), listOf(icon.header("content-type"), icon.text.take(4)))
        post("/projects/$p", """{"archived":true}""")
        assertEquals(listOf(true, false), listOf(true, false).map { "CRUD" in keys("/projects?archived=$it&fields=key", "projects") })
        assertEquals(204, delete("/projects/$p").status)
        assertEquals(404, get("/projectteams/$team").status)
        assertEquals(400, post("/projects", """{"key":"BAD","iconUrl":"x"}""").status)
        val utf = create("/projects", """{"key":"UTF","iconUrl":"data:image/svg+xml,<svg>\u00e9</svg>"}""")
        assertEquals("<svg>\u00e9</svg>", String(get("/projects/$utf/icon").body, Charsets.UTF_8))
        assertEquals(0, get("/projects?query=BAD").json["total"].asInt())
    }

    /**
     * The caller gets roles three ways: directly on VD, through a group on VG, and through the
     * project team on VT. Only those three are listed, and the global project is 404. Once the
     * caller holds a role on global, even VH becomes visible.
     */
    @Test
    fun callerSeesProjectsWhereItHoldsARole() {
        val (user, token) = userWithToken("vu")
        val role = role("vis")
        // Kotlin lists destructure up to five elements, so all four keys map to ids in one line.
        val (direct, viaGroup, viaTeam, hidden) = listOf("VD", "VG", "VT", "VH").map(::project)
        grant("/users/$user", role, direct)
        val group = create("/usergroups", """{"name":"vis"}""")
        post("/usergroups/$group/users", """{"id":"$user"}""")
        grant("/usergroups/$group", role, viaGroup)
        post("/projects/$viaTeam/team/users", """{"id":"$user"}""")
        grant("/projects/$viaTeam/team", role, viaTeam)
        assertEquals(listOf("VD", "VG", "VT"), keys("/projects?fields=key", "projects", token))
        assertEquals(404, get("/projects/global", token).status)
        grant("/users/$user", role, global)
        assertTrue(hidden in get("/projects?fields=id", token).json.values("projects", "id"))
    }

    /**
     * The first project survives with its id but takes the new key and owner. It gains the second
     * project's resource, team member and grant, and the second project is removed.
     */
    @Test
    fun mergeMovesResourcesGrantsAndTeam() {
        val user = user("mu")
        val (first, second) = listOf("MG1", "MG2").map(::project)
        create("/resources", """{"key":"mres","project":{"id":"$second"}}""")
        val grant = grant("/users/$user", role("mr"), second)
        post("/projects/$second/team/users", """{"id":"$user"}""")
        val m = post("/projects/merge?key=MG&owner=$user&fields=id,key,owner(login),resources(key),team(ownUsers(login))", """[{"id":"$first"},{"id":"$second"}]""").json
        assertEquals(listOf(first, "MG", "mu", "mres", "mu"),
            listOf(m["id"], m["key"], m["owner"]["login"], m["resources"][0]["key"], m["team"]["ownUsers"][0]["login"]).map { it.asText() })
        assertEquals(404, get("/projects/$second").status)
        assertEquals(first, get("/projectroles/$grant?fields=project(id)").json["project"]["id"].asText())
    }

    /**
     * The successor's team keeps its own user first and then gains the deleted project's user.
     */
    @Test
    fun deleteWithSuccessorKeepsOneTeamOfBoth() {
        val (old, new) = listOf("DS1", "DS2").map(::project)
        listOf(old to "ds1", new to "ds2").forEach { (p, login) -> post("/projects/$p/team/users", """{"id":"${user(login)}"}""") }
        delete("/projects/$old?successor=$new")
        assertEquals(listOf("ds2", "ds1"), get("/projects/$new?fields=team(ownUsers(login))").json["team"].values("ownUsers", "login"))
    }

    @Test
    fun resourcesLinkAddsAndRemoves() {
        val project = project("RES")
        val resource = create("/resources", """{"key":"res-1"}""")
        post("/projects/$project/resources", """{"id":"$resource"}""")
        assertEquals(listOf("res-1"), keys("/projects/$project/resources?fields=key", "resources"))
        assertEquals(200, delete("/projects/$project/resources/$resource").status)
        assertEquals(0, get("/projects/$project/resources").json["total"].asInt())
    }

    /**
     * Team dev holds tm-a and tm-b. Ordered by login descending and after skipping one, only tm-a
     * is left, while usersTotal stays 2. groupsTotal is 1 even though no groups field comes back.
     * The "whole" view spans all three users across roles, and usersQuery narrows the list to tm-c
     * while usersTotal reads 3.
     */
    @Test
    fun teamsPerRoleFilteredAndPaged() {
        val p = project("TEAM")
        val (dev, qa) = listOf("team-dev", "team-qa").map(::role)
        val (a, b, c) = listOf("tm-a", "tm-b", "tm-c").map(::user)
        post("/projects/$p/teams", """{"role":{"id":"$dev"},"users":[{"id":"$a"},{"id":"$b"}],"groups":[{"id":"${create("/usergroups", """{"name":"tm"}""")}"}]}""")
        post("/projects/$p/teams", """{"role":{"id":"$qa"},"users":[{"id":"$c"}]}""")
        assertEquals(listOf(dev, qa), get("/projects/$p/teams?fields=role(id)").json["teams"].map { it["role"]["id"].asText() })
        val team = get("/projects/$p/teams/$dev?fields=users(login),usersTotal,groups,groupsTotal&usersOrderBy=login%20desc&\$skipUsers=1&\$topUsers=1&groupsQuery=none").json
        assertEquals(listOf("tm-a", "2", "1", false), team.values("users", "login") + team["usersTotal"].asText() + team["groupsTotal"].asText() + team.has("groups"))
        val whole = get("/projects/$p/teams/whole?fields=role,users(login),usersTotal&usersQuery=tm-c").json
        assertEquals(listOf("tm-c", "3", false), whole.values("users", "login") + whole["usersTotal"].asText() + whole.has("role"))
    }

    @Test
    fun transitiveRolesIncludeGlobalOnes() {
        val project = project("TRP")
        grant("/users/${user("tu")}", role("trp"), project)
        val roles = get("/projects/$project/transitiveprojectroles?fields=project(id)").json["projectRoles"]
        assertEquals(setOf(project, global), roles.map { it["project"]["id"].asText() }.toSet())
    }

    /**
     * The caller holds no roles, yet the icon is served. The generated SVG reports width 32 for
     * size 30 at dpr 1, and sending the returned etag back gives 304.
     */
    @Test
    fun generatedIconWithEtagForAnyCaller() {
        val project = project("ICO")
        val icon = get("/projects/$project/icon?size=30&dpr=1", userWithToken("iu").second)
        assertEquals(listOf("image/svg+xml", "\"default\"", true), listOf(icon.header("content-type"), icon.header("etag"), "width=\"32\"" in icon.text))
        assertEquals(304, Api.call("GET", "/projects/$project/icon", null, ROOT, "If-None-Match" to "\"default\"").status)
        assertTrue("<circle" in get("/projects/$global/icon?default=true").text)
    }

    /**
     * Only s1 is kept from the two permissions the service creates. After merging, the first role
     * survives and gone's grant moves to it. Adding service permissions appends s2, and reset
     * reorders the list to other, s1. Removing the service's permissions and deleting other leaves
     * the list empty.
     */
    @Test
    fun roleMergeAndPermissions() {
        val service = create("/services", """{"key":"rs","name":"RS"}""")
        val (s1) = listOf("s1", "s2").map { create("/permissions", """{"key":"$it","service":{"id":"$service"}}""") }
        val other = create("/permissions", """{"key":"other"}""")
        val (role, gone) = listOf("ra", "rb").map(::role)
        post("/roles/$role/permissions", """{"id":"$s1"}""")
        post("/roles/$gone/permissions", """{"id":"$other"}""")
        val grant = grant("/users/${user("ru")}", gone, project("ROLE"))
        assertEquals("merged", post("/roles/merge?key=merged", """[{"id":"$role"},{"id":"$gone"}]""").json["key"].asText())
        assertEquals(role, get("/projectroles/$grant?fields=role(id)").json["role"]["id"].asText())
        fun permissions() = keys("/roles/$role/permissions?fields=key", "permissions")
        post("/services/$service/defaultroles", """{"id":"$role"}""")
        post("/roles/$role/servicepermissions?add=true", """{"id":"$service"}""")
        assertEquals(listOf("s1", "other", "s2"), permissions())
        post("/roles/$role/reset", """{"id":"$service"}""")
        assertEquals(listOf("other", "s1"), permissions())
        post("/roles/$role/servicepermissions?remove=true", """{"id":"$service"}""")
        assertEquals(200, delete("/roles/$role/permissions/$other").status)
        assertEquals(listOf<String>(), permissions())
    }

    /**
     * The trusted service's secret "ts" is used as a bearer token. The user sees cb held in CACHE
     * and not globally, while ROOT holds read-settings globally. The user may not query another
     * principal's cache and gets 403. The trusted service gets 404 for an unknown principal and
     * the user's two permissions for a known one.
     */
    @Test
    fun permissionCacheAndTrustedServiceRule() {
        create("/services", """{"key":"trusted","name":"T","secret":"ts","trusted":true}""")
        val role = role("cache")
        listOf("ca", "cb").forEach { post("/roles/$role/permissions", """{"id":"${create("/permissions", """{"key":"$it","name":"N-$it"}""")}"}""") }
        val (user, token) = userWithToken("cu")
        grant("/users/$user", role, project("CACHE"))
        val held = get("/permissions/cache?query=N-cb&fields=permission(key),global,projects(key)", token).json.single()
        assertEquals(listOf("cb", "false", "CACHE"), listOf(held["permission"]["key"], held["global"], held["projects"][0]["key"]).map { it.asText() })
        assertTrue(get("/permissions/cache?query=read-settings&fields=global").json.single()["global"].asBoolean())
        assertEquals(403, get("/permissions/cache?principal=$user", token).status)
        assertEquals(404, get("/permissions/cache?principal=nope", "ts").status)
        assertEquals(2, get("/permissions/cache?principal=$user", "ts").json.size())
    }

    /**
     * The file is written straight into the data directory's backups folder and downloaded as an
     * attachment. A caller without read-settings gets 404, the same answer as for a missing file,
     * not 403.
     */
    @Test
    fun backupDownloadNeedsReadSettings() {
        File(Api.dataDir, "backups").apply { mkdirs() }.resolve("b1.zip").writeText("zip")
        val file = get("/settings/backup/files/b1.zip/content")
        assertEquals(listOf("zip", "application/zip", "attachment"), listOf(file.text, file.header("content-type"), file.header("content-disposition")!!.take(10)))
        assertEquals(404, get("/settings/backup/files/none.zip/content").status)
        assertEquals(404, get("/settings/backup/files/b1.zip/content", userWithToken("ns").second).status)
    }
}
