package jetbrains.jetpass.api.widget

import jetbrains.jetpass.api.IdItem

interface Widget : IdItem {
    val key: String?
    val version: String?
    val name: String?
    val capabilities: List<String>?
}

/**
 * Sandbox values that a widget may ask for beside the default ones.
 */
enum class WidgetCapability(val cspValue: String) {
    FORMS("allow-forms"),
    POPUPS("allow-popups"),
    MODALS("allow-modals"),
    DOWNLOADS("allow-downloads"),
    SAME_ORIGIN("allow-same-origin");

    companion object {
        fun fromString(name: String): WidgetCapability? = values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
