/*
 * JAX-RS picks this writer for any Map entity when text/csv is produced. writeTo builds all rows
 * in memory and writes them in one call.
 */
package jetbrains.jetpass.rest.common

import java.io.OutputStream
import java.lang.reflect.Type
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyWriter

/**
 * Writes a map as CSV rows of field and value; a list value is joined with "; ".
 */
@Produces("text/csv")
class CsvWriter : MessageBodyWriter<Map<*, *>> {
    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?): Boolean =
        Map::class.java.isAssignableFrom(type)

    override fun writeTo(data: Map<*, *>, type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                         httpHeaders: MultivaluedMap<String, Any>?, entityStream: OutputStream) {
        // {roles=[a, b]} gives the header row, then a row with roles and "a; b".
        val rows = listOf("field" to "value") + data.map { (field, value) -> field to if (value is Iterable<*>) value.joinToString("; ") else value }
        // Rows end with CRLF, and toByteArray encodes the text as UTF-8.
        entityStream.write(rows.joinToString("") { (field, value) -> "${cell(field)},${cell(value)}\r\n" }.toByteArray())
    }

    /**
     * Every cell is quoted, and inner quotes are doubled, so a"b becomes "a""b". A null becomes an
     * empty quoted cell.
     */
    private fun cell(value: Any?): String = "\"" + (value ?: "").toString().replace("\"", "\"\"") + "\""
}
