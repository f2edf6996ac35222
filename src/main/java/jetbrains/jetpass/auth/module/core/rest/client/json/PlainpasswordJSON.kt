/*
 * A mutable holder for one nullable string, null until set.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json

class PlainpasswordJSON {
    var value: String? = null
}
