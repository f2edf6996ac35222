package jetbrains.jetpass.rest.api

import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.find
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

private fun DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.profile(): XdProfile =
    find<XdUser>(resolveEntity()).run { profile ?: XdProfile().also { profile = it } }

/** The profile's email is set, unverified; there is no mail server, so the verification message is logged. */
class VerifyContactDaoAction(private val sub: DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource, private val body: ProfileJSON) : () -> Profile {
    override fun invoke(): Profile = sub.profile().apply {
        email = body.email
        emailVerified = false
        logger.info { "Verification message for $email" }
    }
}

class RemoveLocaleDaoAction(private val sub: DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource) : () -> Unit {
    override fun invoke() {
        sub.profile().locale = null
    }
}

/** The user's personal data, as CSV or JSON, with the attachment header. */
class PersonalDataDaoAction(private val sub: DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource) : () -> Response {
    override fun invoke(): Response = Response.ok(daoContainer.userDAO.getPersonalData(sub.resolveEntity()))
        .header("Content-Disposition", """attachment; filename="personal-data.csv"""")
        .build()
}

/** Name, email, jabber and profile are cleared, and the login is replaced by an anonymous one. */
class ErasePersonalDataDaoAction(private val sub: DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource) : () -> User {
    override fun invoke(): User = find<XdUser>(sub.resolveEntity()).apply {
        login = "anonymous-" + id.take(8)
        name = null
        email = null
        jabber = null
        profile = null
    }
}
