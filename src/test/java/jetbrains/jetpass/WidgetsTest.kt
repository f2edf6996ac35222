/*
 * Covers widgets, dashboards, certificates, hub features, migrations, metrics, spaces and avatars
 * through the REST API. widget writes a zip with a manifest and an app.js into the widgets folder
 * under Api.dataDir, where the repository and install calls find it by key and version, and it
 * returns the zip's bytes for comparison. Small helpers send a zip to preview, list the items
 * under a response's last field, delete a path and then get it, and make calls with no token. Each
 * test creates its own entities and checks replies, headers and status codes.
 */
package jetbrains.jetpass

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import jetbrains.jetpass.Api.base
import jetbrains.jetpass.Api.call
import jetbrains.jetpass.Api.create
import jetbrains.jetpass.Api.delete
import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Self-signed by keytool, CN=wt. */
private const val PEM = "-----BEGIN CERTIFICATE-----\\nMIHxMIGkoAMCAQICCQCiLLKc8hMezTAFBgMrZXAwDTELMAkGA1UEAxMCd3QwHhcNMjYxMjE4MDEzNzI4WhcNMzYxMjE1MDEzNzI4WjANMQswCQYDVQQDEwJ3dDAqMAUGAytlcAMhAPw7sx13dkzsD3dvyD/iSJZuCkMU119RTO+F4u24La0uoyEwHzAdBgNVHQ4EFgQUy92SjXtrBAKZPLQwEMTvch98QbMwBQYDK2VwA0EAj+FQ86LqhjwB6w4v5Iohvt+WgIv/9elUEA09llPJR96oFf1DCC9A/deweHDq7Wcks7G/mudSWSAhnJgJK9mCDg==\\n-----END CERTIFICATE-----"
/**
 * Both certificates are written with backslash-n sequences, so once placed inside a JSON string
 * they decode to real line breaks; this one is expected to report subject CN=wt2.
 */
private const val PEM2 = "-----BEGIN CERTIFICATE-----\\nMIIBMDCB46ADAgECAhRC1jx0LUeSHL4C5jXTEmDv2dx5LjAFBgMrZXAwDjEMMAoGA1UEAwwDd3QyMB4XDTI2MTIxODAyMTMyNloXDTI5MDkxMzAyMTMyNlowDjEMMAoGA1UEAwwDd3QyMCowBQYDK2VwAyEAZhCwEVrbJ73dOz2WCojUTTbK76Z1nvRSBFguLEFwJQWjUzBRMB0GA1UdDgQWBBQ/zqc8u6ZEgTnbvJZkpogibsaicDAfBgNVHSMEGDAWgBQ/zqc8u6ZEgTnbvJZkpogibsaicDAPBgNVHRMBAf8EBTADAQH/MAUGAytlcANBAN5kwRdCnUALjEgw4BLk34i2GMG6gazhdou35NVt2p61GFX6qxJY953bvuCfDCau0bIeP5sK+X+pegsAWW4OHQU=\\n-----END CERTIFICATE-----"

class WidgetsTest {
    /**
     * The file name key-version.zip and the manifest's key and version must match what the create
     * call asks for, and capabilities is inserted raw as a JSON array. use closes the stream
     * before readBytes, so the returned bytes are the whole archive.
     */
    private fun widget(key: String, version: String, capabilities: String = "[]"): ByteArray {
        val zip = File(Api.dataDir, "widgets").apply { mkdirs() }.resolve("$key-$version.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("manifest.json"))
            it.write("""{"key":"$key","version":"$version","name":"$key $version","capabilities":$capabilities}""".toByteArray())
            it.putNextEntry(ZipEntry("app.js"))
            it.write("go()".toByteArray())
        }
        return zip.readBytes()
    }

    /**
     * The zip bytes go out as the raw request body, sent with ROOT and content type
     * application/zip.
     */
    private fun preview(zip: ByteArray) = call("POST", "/widgets/preview?fields=key,capabilities", zip, ROOT, "Content-Type" to "application/zip")

    /**
     * Takes the item array from the listing's last field name, whatever it is called, and collects
     * field from each item.
     */
    private fun list(path: String, field: String) = get(path).json.let { it.values(it.fieldNames().asSequence().last(), field) }

    /**
     * Returns the delete status and then the get status, for example [204, 404] for a removed
     * widget.
     */
    private fun gone(path: String) = listOf(delete(path).status, get(path).status)

    /**
     * token = null sends no credentials, so these endpoints must answer anonymous callers.
     */
    private fun open(path: String) = get(path, token = null)

    @Test
    fun previewUpTo10MiB() {
        assertEquals("""{"key":"pre","capabilities":["forms"]}""", preview(widget("pre", "1", """["forms"]""")).text)
        // 10485761 is one byte more than 10 MiB (10 × 1024 × 1024 = 10485760), so it gets 413.
        assertEquals(413, preview(ByteArray(10485761)).status)
    }

    @Test
    fun repositoryAndLatestOnly() {
        listOf("1.2", "1.10").forEach { widget("repo", it) }
        // Versions compare part by part as numbers, so 1.10 sorts above 1.2 and lists first;
        // latestOnly keeps only 1.10.
        assertEquals(listOf("repo 1.10", "repo 1.2"), list("/widgets/repository?key=repo", "name"))
        assertEquals(listOf("repo 1.10"), list("/widgets/repository?key=repo&latestOnly=true", "name"))
    }

    @Test
    fun installAndArchive() {
        val zip = widget("inst", "1")
        val id = create("/widgets", """{"key":"inst","version":"1"}""")
        assertEquals("New", post("/widgets/$id?fields=name", """{"name":"New"}""").json["name"].asText())
        // The archive endpoint returns exactly the bytes that widget wrote.
        assertTrue(zip.contentEquals(get("/widgets/$id/archive").body))
        assertEquals(listOf(204, 404), gone("/widgets/$id"))
    }

    @Test
    fun archiveFileAndCsp() {
        widget("csp", "1", """["forms","modals","unknown"]""")
        val id = create("/widgets", """{"key":"csp","version":"1"}""")
        val file = open("/widgets/$id/archive/app.js")
        // forms and modals add allow-forms and allow-modals, the unknown capability adds nothing,
        // and allow-scripts and allow-pointer-lock appear without any capability naming them. Both
        // CSP headers carry the same value.
        val csp = "sandbox allow-scripts allow-pointer-lock allow-forms allow-modals"
        assertEquals(listOf("go()", "application/javascript", csp, csp),
            listOf(file.text) + listOf("Content-Type", "Content-Security-Policy", "X-Content-Security-Policy").map(file::header))
        assertEquals(404, open("/widgets/$id/archive/none.js").status)
    }

    @Test
    fun dashboards() {
        // The lookup returns an error until a dashboard owned by guest exists; the one created
        // below is then found.
        assertEquals("Guest dashboard was not found", get("/dashboards/guest").json["error"].asText())
        val guest = list("/users?query=login:%20guest", "id")[0]
        val id = create("/dashboards", """{"name":"Board","data":"[1]","owner":{"id":"$guest"}}""")
        assertEquals("[1]", get("/dashboards/guest?fields=data").json["data"].asText())
        assertEquals(listOf("Board"), get("/dashboards?query=Board").json.values("items", "name"))
        assertEquals(listOf(204, 404), gone("/dashboards/$id"))
    }

    @Test
    fun dashboardPermissions() {
        val path = "/dashboards/${create("/dashboards", """{"name":"Shared"}""")}/permissions"
        create(path, """{"holder":{"id":"${create("/users", """{"login":"reader"}""")}"},"permission":"READ"}""")
        // Posting a permission for an unknown holder answers 404.
        assertEquals(404, post(path, """{"holder":{"id":"nobody"}}""").status)
        val id = get(path).json.values("items", "id").single()
        post("$path/$id", """{"permission":"WRITE"}""")
        assertEquals("""{"holder":{"login":"reader"},"permission":"WRITE"}""", get("$path/$id?fields=holder(login),permission").text)
        // Deleting a permission answers 200, not 204 as the other deletes here do.
        assertEquals(listOf(200, 404), gone("$path/$id"))
    }

    @Test
    fun dashboardImport() {
        val names = listOf("Imp-a", "Imp-b")
        assertEquals(names, post("/dashboards/import", """{"dashboards":[{"name":"Imp-a"},{"name":"Imp-b"}]}""").json.values("dashboards", "name"))
        assertEquals(names, list("/dashboards?query=Imp-", "name"))
    }

    @Test
    fun certificates() {
        val id = create("/certificates", """{"name":"ca","data":"$PEM"}""")
        // expires is in milliseconds; after the update both subject and expires come from PEM2.
        assertEquals("""{"subject":"CN=wt","expires":2112917848000}""", get("/certificates/$id?fields=subject,expires").text)
        assertEquals(400, post("/certificates", """{"name":"bad","data":"no pem"}""").status)
        // Invalid data gives 400 on update, just as it does on create, and the valid PEM2 update
        // then succeeds.
        assertEquals(listOf(400, 200), listOf("no pem", PEM2).map { post("/certificates/$id", """{"data":"$it"}""").status })
        assertEquals("""{"subject":"CN=wt2","expires":1883960006000}""", get("/certificates/$id?fields=subject,expires").text)
        post("/certificates/$id", """{"disabled":true}""")
        // After disabling, the disabled=true listing holds ca and the disabled=false listing is
        // empty.
        assertEquals(listOf(listOf("ca"), listOf()), listOf(true, false).map { list("/certificates?disabled=$it", "name") })
        assertEquals(listOf(204, 404), gone("/certificates/$id"))
    }

    @Test
    fun features() {
        val enabled = "/hubfeatures/enabled?key=endUserAgreement&key=widgets&key=none&key=dashboards"
        // Only enabled keys come back, in request order; the unknown key none and the disabled
        // endUserAgreement are skipped until the feature found by query endUser is enabled.
        assertEquals("""{"enabled":["widgets","dashboards"]}""", get(enabled).text)
        post("/hubfeatures/${list("/hubfeatures?query=endUser", "id")[0]}", """{"enabled":true}""")
        assertEquals("""{"enabled":["endUserAgreement","widgets","dashboards"]}""", get(enabled).text)
    }

    @Test
    fun migrations() {
        // Exactly one migration must exist at the start, or single() fails.
        val id = list("/migrations", "id").single()
        assertEquals("done", post("/migrations/$id?fields=name", """{"name":"done"}""").json["name"].asText())
        delete("/migrations/$id")
        assertEquals(0, get("/migrations").json["total"].asInt())
    }

    @Test
    fun metricsAndDiagnostics() {
        val users = get("/metrics/users").json["value"].asInt()
        create("/users", """{"login":"counted"}""")
        // The users metric rises by one for each created user.
        assertEquals(users + 1, get("/metrics/users").json["value"].asInt())
        post("/metrics/dumpDiagnostics")
        // dumpDiagnostics must leave exactly one entry in the diagnostics folder under dataDir.
        assertEquals(1, File(Api.dataDir, "diagnostics").list()!!.size)
    }

    @Test
    fun emptySpaces() {
        // Each endpoint returns its array under a field named after its own path, and both arrays
        // start empty.
        assertEquals(listOf(0, 0), listOf("spaces", "spaceroles").map { get("/$it").json[it].size() })
    }

    @Test
    fun defaultAvatar() {
        val avatar = open("/avatar/default?username=Jane%20Doe&s=90&dpr=1")
        assertEquals(listOf("image/svg+xml", "no-transform, max-age=86400"), listOf("Content-Type", "Cache-Control").map(avatar::header))
        // s=90 with dpr=1 yields a width of 96, with the initials JD from the two words. A
        // one-letter name with no size gives 80 beside a 40 by 40 viewBox, and with no username
        // the svg still draws a circle.
        assertTrue(avatar.text.contains("width=\"96\"") && avatar.text.contains(">JD<"))
        assertTrue(open("/avatar/default?username=J").text.contains("\"80\" viewBox=\"0 0 40 40\""))
        assertTrue(open("/avatar/default").text.contains("<circle"))
    }

    @Test
    fun emailAvatar() {
        val user = create("/users", """{"login":"mailed","email":"m@x.org"}""")
        val known = open("/avatar/email/m@x.org?size=48")
        // A known email answers 307 to that user's avatar, keeps the size, and turns caching off.
        assertEquals(listOf(307, "$base/avatar/$user?size=48", "no-cache, no-store, no-transform"),
            listOf(known.status) + listOf("Location", "Cache-Control").map(known::header))
        // An unknown email redirects to the default avatar, with the email as username and @
        // encoded as %40.
        assertEquals("$base/avatar/default?username=n%40x.org", open("/avatar/email/n@x.org").header("Location"))
    }

    @Test
    fun userAvatar() {
        val user = create("/users", """{"login":"ava","name":"Ava Lee"}""")
        // Without an avatarUrl, the redirect goes to the default avatar with the name
        // form-encoded, a space becoming +.
        assertEquals("$base/avatar/default?username=Ava+Lee", open("/avatar/$user").header("Location"))
        post("/users/$user", """{"profile":{"avatarUrl":"data:image/png;base64,AAEC"}}""")
        val image = open("/avatar/$user")
        // A base64 data URL is served as its decoded bytes with its media type, and the ETag
        // brings 304 on a matching If-None-Match.
        assertEquals("image/png [0, 1, 2]", "${image.header("Content-Type")} ${image.body.contentToString()}")
        assertEquals(304, call("GET", "/avatar/$user", null, null, "If-None-Match" to image.header("ETag")!!).status)
        post("/users/$user", """{"profile":{"avatarUrl":"https://img.example/a.png"}}""")
        // An https URL becomes a redirect, a non-base64 svg data URL is served as its text, and an
        // unknown id gives 404.
        assertEquals("https://img.example/a.png", open("/avatar/$user").header("Location"))
        post("/users/$user", """{"profile":{"avatarUrl":"data:image/svg+xml,<svg/>"}}""")
        assertEquals("<svg/>", open("/avatar/$user").text)
        assertEquals(404, open("/avatar/none").status)
    }
}
