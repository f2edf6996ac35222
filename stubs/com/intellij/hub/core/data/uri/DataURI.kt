/*
 * Stand-in for the outside data-URI helper, which no registry serves: reads and makes
 * "data:<mime type>[;base64],<data>" URIs.
 */
package com.intellij.hub.core.data.uri

import java.net.URLDecoder
import java.util.Base64

class DataURI(val mimeType: String, val content: ByteArray) {
    constructor(uri: String) : this(
        uri.also { require(it.startsWith("data:")) { "Not a data URI" } }.substringAfter("data:").substringBefore(',').split(';')[0].ifEmpty { "text/plain" },
        uri.substringAfter(',').let { data ->
            if (uri.substringBefore(',').endsWith(";base64")) Base64.getDecoder().decode(data) else URLDecoder.decode(String(data.toByteArray(), Charsets.ISO_8859_1).replace("+", "%2B"), "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
        })
}
