/*
 * Reads widget archives, either uploaded for a preview or taken as the zip files of the repository
 * folder, and builds widget descriptions from each archive's manifest.json. The repository
 * property rereads and reparses every zip each time it is read, so listing and create both see the
 * folder as it is now. Each description takes its zip's file name as id. getRepositoryWidgets
 * filters by key and version and can keep only the highest dotted version per key. create passes
 * the matching repository description to the inherited create and then stores its capabilities and
 * archive bytes, which getArchive and getFileFromArchive serve back later.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.ws.rs.NotFoundException

import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.widget.WidgetDAO
import jetbrains.jetpass.dao.dnq.api.JetPassEntityDAO
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.rest.dto.WidgetJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.asHubSequence
import jetbrains.jetpass.service.api.JetPass
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget

/**
 * The widget repository is the folder of widget zips; a zip holds manifest.json with key,
 * version, name and capabilities.
 */
class JetPassWidgetDAO : JetPassEntityDAO<Widget>(XdWidget::class.java), WidgetDAO {
    /**
     * Supplies widgetsRepository, the folder that is scanned for zips.
     */
    private val jetPass: JetPass by SpringUtils.bean()

    /**
     * Loads the whole zip into memory as entry name to bytes. readBytes reads only the current
     * entry, so it must run right after nextEntry; the sequence ends when nextEntry returns null.
     * Directory entries are dropped. If two entries share a name, the last one wins.
     */
    private fun entries(archive: ByteArray): Map<String, ByteArray> = ZipInputStream(ByteArrayInputStream(archive)).use { zip ->
        generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.associate { it.name to zip.readBytes() }
    }

    private fun describe(archive: ByteArray): WidgetJSON {
        // Only an entry named exactly manifest.json, at the root of the zip, is used. A manifest
        // in a subfolder has another name and leads to this DataAccessException.
        val manifest = entries(archive)["manifest.json"] ?: throw DataAccessException("The widget archive has no manifest.json")
        return ObjectMapper().readTree(manifest).let { json ->
            WidgetJSON().apply {
                // path gives a missing node for an absent field, and textValue is null for a
                // missing or non-string field, so key, version and name may be null.
                key = json.path("key").textValue()
                version = json.path("version").textValue()
                name = json.path("name").textValue()
                // A missing capabilities field iterates as empty, which gives an empty list.
                // asText turns numbers and booleans into their text.
                capabilities = json.path("capabilities").map { it.asText() }
            }
        }
    }

    /**
     * Recomputed on every read. listFiles returns null when the folder is missing or not a
     * directory, and orEmpty turns that into no widgets. Sorting by file name makes the order, and
     * so the pick in create, stable. One zip without a manifest makes the whole read throw.
     */
    private val repository: List<Pair<WidgetJSON, ByteArray>>
        get() = jetPass.widgetsRepository.listFiles { file -> file.name.endsWith(".zip") }.orEmpty().sortedBy { it.name }
            .map { file -> file.readBytes().let { describe(it).apply { id = file.name } to it } }

    /**
     * Compares dotted versions part by part, padding the shorter one with "0". Numeric parts
     * compare as numbers, others as strings. For example, "1.10" is above "1.9" because 10 > 9,
     * and "1.0" equals "1". A null version counts as "".
     */
    private val byVersion = Comparator<String?> { a, b ->
        val left = a.orEmpty().split('.')
        val right = b.orEmpty().split('.')
        (0 until maxOf(left.size, right.size)).asSequence().map {
            val l = left.getOrElse(it) { "0" }
            val r = right.getOrElse(it) { "0" }
            val ln = l.toIntOrNull()
            val rn = r.toIntOrNull()
            if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
        }.firstOrNull { it != 0 } ?: 0
    }

    /** The widget an archive describes; it is not stored. */
    fun previewArchive(archive: InputStream): Widget = describe(archive.readBytes())

    /** latestOnly keeps the highest version of each key. */
    fun getRepositoryWidgets(key: String?, version: String?, latestOnly: Boolean): Sequence<Widget> {
        val widgets = repository.map { it.first }.filter { (key == null || it.key == key) && (version == null || it.version == version) }
        // Null keys form one group. Among equal versions, maxWith keeps the first, which is the
        // earliest file name.
        val kept = if (latestOnly) widgets.groupBy { it.key }.values.map { sameKey -> sameKey.maxWith(compareBy(byVersion) { it.version }) } else widgets
        return kept.asHubSequence()
    }

    /** Installs the repository's widget of the given key and version, with its archive. */
    override fun create(item: Widget): Widget {
        // Only the key and version of the item are used. When two zips match, the first by file
        // name wins. No match gives a 404.
        val (widget, archive) = repository.firstOrNull { it.first.key == item.key && it.first.version == item.version }
            ?: throw NotFoundException("Widget ${item.key} ${item.version} is not in the repository")
        // The inherited create receives the repository description rather than the caller's item.
        return (super.create(widget) as XdWidget).apply {
            capabilities = widget.capabilities
            this.archive = archive
        }
    }

    fun getArchive(id: String): InputStream = ByteArrayInputStream(find<XdWidget>(id).archive)

    /**
     * Unzips the stored archive on every call. The path must equal an entry name exactly, so
     * "index.html" matches but "/index.html" does not.
     */
    fun getFileFromArchive(id: String, path: String): InputStream =
        entries(find<XdWidget>(id).archive!!)[path]?.let { ByteArrayInputStream(it) } ?: throw NotFoundException("$path is not in the widget archive")
}
