/*
 * Settings shapes: backup status with the name and size of saved data, licenses, migrations,
 * end-user agreement state and consent, locales, and SMTP and Jabber settings holding a password.
 * Many classes here have no members.
 */
package jetbrains.jetpass.api.settings

import jetbrains.jetpass.api.IdItem

interface BackupSettings {
    val status: Status?
    val resolvedBackupFolder: String?

    class Status(val inProgress: Boolean?, val savedData: List<Data>?)

    class Data(val name: String?, val size: Long?)
}

interface LicenseSettings : IdItem {
    val name: String?

    class LicenseInfo
}

interface Migration : IdItem {
    val name: String?
}

class EndUserAgreement(
    val enabled: Boolean?,
    val text: String?,
    val majorVersion: Int?,
    val minorVersion: Int?,
    val requiredForREST: Boolean?,
    val accepted: Boolean?)

/**
 * JetPassUserDAO answers an acceptance with accepted true and the current agreement's versions,
 * and stores those versions as "major.minor".
 */
class EndUserAgreementConsent(val accepted: Boolean?, val majorVersion: Int?, val minorVersion: Int?)

class Locale(val locale: String?, val language: String?, val name: String?)

class Settings

class PublicSettings

class InternalSettings

class SMTPSettings(val password: String?)

class JabberSettings(val password: String?)

class ImportSettings

class ThrottlingSettings

class BlockedKey

class BlockedKeys

class UpdateStatus {
    class Update
}

class ClientCertAuthSettings
