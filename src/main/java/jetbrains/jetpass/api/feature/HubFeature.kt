/*
 * A feature with a key and a nullable enabled flag.
 */
package jetbrains.jetpass.api.feature

import jetbrains.jetpass.api.IdItem

interface HubFeature : IdItem {
    val key: String?
    val enabled: Boolean?
}
