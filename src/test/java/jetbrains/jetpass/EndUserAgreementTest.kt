/*
 * Checks that a caller without end-user agreement consent is refused except on methods that skip
 * the check, and that consenting lifts the refusal.
 */
package jetbrains.jetpass

import jetbrains.jetpass.Api.get
import jetbrains.jetpass.Api.post

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EndUserAgreementTest {
    /**
     * Runs for each test instance and records consent for ROOT before the test's calls.
     */
    init {
        System.setProperty("jetpass.eua.text", "Be nice")
        post("/users/endUserAgreementConsent")
    }

    /**
     * /users is refused with 403 before consent, while /users/me and /hubfeatures still answer.
     * The consent reply reports major version 1, after which /users answers 200.
     */
    @Test
    fun userWithoutConsentIsForbiddenUnlessTheMethodIgnoresConsent() {
        val (_, token) = Api.userWithToken("no-consent")
        assertEquals(403, get("/users", token).status)
        assertEquals("no-consent", get("/users/me", token).json["login"].asText())
        assertEquals(200, get("/hubfeatures", token).status)
        assertEquals(1, post("/users/endUserAgreementConsent", token = token).json["majorVersion"].asInt())
        assertEquals(200, get("/users", token).status)
    }
}
