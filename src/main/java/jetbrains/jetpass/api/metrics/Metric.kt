package jetbrains.jetpass.api.metrics

import jetbrains.jetpass.api.IdItem

/**
 * A value computed when asked; its id is its name.
 */
interface Metric : IdItem {
    val name: String?
    val value: Long?
}
