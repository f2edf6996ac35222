/*
 * Plugins that test an auth module, each chosen by the module class it reports as its type. The
 * password plugin passes the username and password query parameters to the auth module DAO's
 * resolve inside legacyTransactional. It answers 200 with a map whose authenticated flag is true
 * only when resolve found details.
 */
package jetbrains.jetpass.auth.module.dnq.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordAuthModule

import org.springframework.stereotype.Component

/**
 * Answers a test request for the auth modules of its type.
 */
interface AuthModuleRestPlugin<T> {
    val type: Class<out T>

    fun test(module: T, request: HttpServletRequest): Response
}

/**
 * Checks the username and password query parameters against the password module.
 */
@Component
class PasswordAuthModuleRestPlugin : AuthModuleRestPlugin<AuthModule> {
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    override val type = XdPasswordAuthModule::class.java

    override fun test(module: AuthModule, request: HttpServletRequest): Response = legacyTransactional {
        // A parameter missing from the request reaches resolve as null.
        val details = daoContainer.authModuleDAO.resolve(module, request.getParameter("username"), request.getParameter("password"))
        Response.ok(mapOf("authenticated" to (details != null))).build()
    }
}
