/*
 * A named certificate with its data, subject, disabled flag and expiry.
 */
package jetbrains.jetpass.api.ssl

import jetbrains.jetpass.api.IdItem

interface Certificate : IdItem {
    val name: String?
    val data: String?
    val disabled: Boolean?
    val subject: String?
    val expires: Long?
}
