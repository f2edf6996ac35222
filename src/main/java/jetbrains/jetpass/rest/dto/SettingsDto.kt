/*
 * Declares settings transfer types; many are empty, and the rest have mutable nullable properties
 * that start as null, so an unset value reads as null.
 */
package jetbrains.jetpass.rest.dto

class SettingsJSON

class PublicSettingsJSON

class InternalSettingsJSON

class SmtpSettingsJSON {
    var password: String? = null
}

class JabberSettingsJSON {
    var password: String? = null
}

class BackupSettingsJSON {
    var status: BackupStatusJSON? = null
    var resolvedBackupFolder: String? = null
}

class BackupStatusJSON {
    var inProgress: Boolean? = null
    /**
     * Each saved backup appears as a BackupDataJSON with its name and size.
     */
    var savedData: List<BackupDataJSON>? = null
}

class BackupDataJSON {
    var name: String? = null
    var size: Long? = null
}

class ImportSettingsJSON

class ThrottlingSettingsJSON

class BlockedKeyJSON

class BlockedKeysJSON

class LocaleJSON {
    var locale: String? = null
    var language: String? = null
    var name: String? = null
}

/**
 * The agreement version is split into major and minor numbers; every flag is nullable, so null
 * means not given rather than false.
 */
class EndUserAgreementJSON {
    var enabled: Boolean? = null
    var text: String? = null
    var majorVersion: Int? = null
    var minorVersion: Int? = null
    var requiredForREST: Boolean? = null
    var accepted: Boolean? = null
}

class UpdateStatusJSON

class UpdateStatusInfoJSON

class ClientCertAuthSettingsJSON
