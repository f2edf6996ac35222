/*
 * Renders avatars and project icons as SVG bytes: each generator snaps a size to a preset and
 * calls initialsSvg.
 */
package jetbrains.jetpass.avatar

/**
 * An SVG square of a color picked from the name, with the name's initials.
 */
internal fun initialsSvg(name: String, px: Int, dpr: Double): ByteArray {
    // Up to two initials from words split on whitespace, dots, underscores, at signs and hyphens:
    // "red.fox@x" gives "RF".
    val initials = name.split(Regex("[\\s._@-]+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
    // The mask keeps each channel at most 0x7f and the value non-negative, so it prints as exactly
    // six hex digits.
    val color = "#%06x".format(name.hashCode() and 0x7f7f7f)
    // The viewBox stays at the preset while width and height scale by the ratio, truncated: 40 at
    // 1.5 gives 60.
    val side = (px * dpr).toInt()
    return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$side\" height=\"$side\" viewBox=\"0 0 $px $px\">" +
            "<rect width=\"$px\" height=\"$px\" fill=\"$color\"/><text x=\"50%\" y=\"50%\" dy=\".35em\" text-anchor=\"middle\" " +
            "font-family=\"sans-serif\" font-size=\"${px * 2 / 5}\" fill=\"#fff\">${initials.replace("&", "&amp;").replace("<", "&lt;")}</text></svg>").toByteArray()
}

object AvatarGenerator {
    enum class Size(val px: Int) {
        S20(20), S24(24), S32(32), S40(40), S48(48), S56(56), S64(64), S80(80), S96(96), S128(128);

        /**
         * Ties pick the smaller preset: 22 is 2 from both 20 and 24, and minBy keeps the first,
         * 20.
         */
        companion object {
            /** The preset nearest to the given pixel size. */
            fun approximate(px: Int): Size = values().minBy { Math.abs(it.px - px) }
        }
    }

    fun generateAvatar(name: String, size: Size, dpr: Double): ByteArray = initialsSvg(name, size.px, dpr)
}

object ProjectIconGenerator {
    enum class Size(val px: Int) {
        S16(16), S24(24), S32(32), S48(48), S64(64), S96(96), S128(128);

        companion object {
            /** The preset nearest to the given pixel size. */
            fun approximate(px: Int): Size = values().minBy { Math.abs(it.px - px) }
        }
    }

    fun generateIcon(key: String?, name: String?, size: Size, dpr: Double): ByteArray = initialsSvg(key ?: name ?: "", size.px, dpr)
}
