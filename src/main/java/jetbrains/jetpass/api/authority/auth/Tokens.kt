package jetbrains.jetpass.api.authority.auth

import jetbrains.jetpass.api.IdItem

interface ApprovedScope : IdItem {
    val name: String?
}

interface RefreshToken : IdItem {
    val name: String?
}

/**
 * The secret is shown only in the answer to the token's creation.
 */
interface PermanentToken : IdItem {
    val name: String?
    val secret: String?
}
