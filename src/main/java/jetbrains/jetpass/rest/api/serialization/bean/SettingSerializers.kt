/*
 * Declares Spring beans that each pair one settings API type with the JSON DTO class built from
 * it, including nested types such as LicenseSettings.LicenseInfo and BackupSettings.Data. Every
 * bean method builds an InheritedJSONSerializer from the source and target Class objects. Where
 * needed, it adjusts the serializer in an apply block before returning it. There are two kinds of
 * adjustment: map, given a property and a lambda, and selectByDefault, given properties one at a
 * time. No bean method calls another, so the order of the methods has no effect.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.BlockedKey
import jetbrains.jetpass.api.settings.BlockedKeys
import jetbrains.jetpass.api.settings.ClientCertAuthSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.settings.UpdateStatus
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.dto.BackupDataJSON
import jetbrains.jetpass.rest.dto.BackupSettingsJSON
import jetbrains.jetpass.rest.dto.BackupStatusJSON
import jetbrains.jetpass.rest.dto.BlockedKeyJSON
import jetbrains.jetpass.rest.dto.BlockedKeysJSON
import jetbrains.jetpass.rest.dto.ClientCertAuthSettingsJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementJSON
import jetbrains.jetpass.rest.dto.ImportSettingsJSON
import jetbrains.jetpass.rest.dto.InternalSettingsJSON
import jetbrains.jetpass.rest.dto.JabberSettingsJSON
import jetbrains.jetpass.rest.dto.LicenseInfoJSON
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.MigrationsJSON
import jetbrains.jetpass.rest.dto.PublicSettingsJSON
import jetbrains.jetpass.rest.dto.SettingsJSON
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON
import jetbrains.jetpass.rest.dto.ThrottlingSettingsJSON
import jetbrains.jetpass.rest.dto.UpdateStatusInfoJSON
import jetbrains.jetpass.rest.dto.UpdateStatusJSON

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SettingSerializers {

    /**
     * Spring names each bean after its method, so renaming a method such as settingsSerializer
     * also renames the bean.
     */
    @Bean
    open fun settingsSerializer(): InheritedJSONSerializer<Settings, SettingsJSON> {
        // Settings maps to SettingsJSON with no customization, as do most of the beans here.
        val serializer = InheritedJSONSerializer(Settings::class.java, SettingsJSON::class.java)
        return serializer
    }

    @Bean
    open fun licenseSerializer(): InheritedJSONSerializer<LicenseSettings, LicenseJSON> {
        val serializer = InheritedJSONSerializer(LicenseSettings::class.java, LicenseJSON::class.java)
        return serializer
    }

    @Bean
    open fun licenseInfoSerializer(): InheritedJSONSerializer<LicenseSettings.LicenseInfo, LicenseInfoJSON> {
        // LicenseInfo, nested in LicenseSettings, gets its own serializer, separate from the one
        // for LicenseSettings.
        val serializer = InheritedJSONSerializer(LicenseSettings.LicenseInfo::class.java, LicenseInfoJSON::class.java)
        return serializer
    }

    @Bean
    open fun publicSettingsSerializer(): InheritedJSONSerializer<PublicSettings, PublicSettingsJSON> {
        val serializer = InheritedJSONSerializer(PublicSettings::class.java, PublicSettingsJSON::class.java)
        return serializer
    }

    @Bean
    open fun internalSettingsSerializer(): InheritedJSONSerializer<InternalSettings, InternalSettingsJSON> {
        val serializer = InheritedJSONSerializer(InternalSettings::class.java, InternalSettingsJSON::class.java)
        return serializer
    }

    @Bean
    open fun smtpSettingsSerializer(): InheritedJSONSerializer<SMTPSettings, SmtpSettingsJSON> {
        val serializer = InheritedJSONSerializer(SMTPSettings::class.java, SmtpSettingsJSON::class.java).apply {
            // The lambda ignores both of its arguments and returns null, so the SMTP password is
            // never read from the source by this mapping.
            map(SMTPSettings::password) { _, _ -> null }
        }
        return serializer
    }

    @Bean
    open fun jabberSettingsSerializer(): InheritedJSONSerializer<JabberSettings, JabberSettingsJSON> {
        val serializer = InheritedJSONSerializer(JabberSettings::class.java, JabberSettingsJSON::class.java).apply {
            // Same handling as the SMTP serializer: the Jabber password mapping discards its
            // inputs and yields null.
            map(JabberSettings::password) { _, _ -> null }
        }
        return serializer
    }

    @Bean
    open fun backupSettingsSerializer(): InheritedJSONSerializer<BackupSettings, BackupSettingsJSON> {
        val serializer = InheritedJSONSerializer(BackupSettings::class.java, BackupSettingsJSON::class.java)
        return serializer
    }

    @Bean
    open fun backupStatusSerializer(): InheritedJSONSerializer<BackupSettings.Status, BackupStatusJSON> {
        val serializer = InheritedJSONSerializer(BackupSettings.Status::class.java, BackupStatusJSON::class.java).apply {
            // Only inProgress is passed to selectByDefault here. The manager's serialize uses
            // membership in fieldsSelectedByDefault as the default argument to
            // FieldQuery.isSelected.
            selectByDefault(BackupSettings.Status::inProgress)
        }
        return serializer
    }

    @Bean
    open fun backupDataSerializer(): InheritedJSONSerializer<BackupSettings.Data, BackupDataJSON> {
        val serializer = InheritedJSONSerializer(BackupSettings.Data::class.java, BackupDataJSON::class.java).apply {
            // name and size are the only two Data properties given to selectByDefault.
            selectByDefault(BackupSettings.Data::name)
            selectByDefault(BackupSettings.Data::size)
        }
        return serializer
    }

    @Bean
    open fun importSettingsSerializer(): InheritedJSONSerializer<ImportSettings, ImportSettingsJSON> {
        val serializer = InheritedJSONSerializer(ImportSettings::class.java, ImportSettingsJSON::class.java)
        return serializer
    }

    @Bean
    open fun throttlingSettingsSerializer(): InheritedJSONSerializer<ThrottlingSettings, ThrottlingSettingsJSON> {
        val serializer = InheritedJSONSerializer(ThrottlingSettings::class.java, ThrottlingSettingsJSON::class.java)
        return serializer
    }

    @Bean
    open fun blockedAddressSerializer(): InheritedJSONSerializer<BlockedKey, BlockedKeyJSON> {
        // The method name speaks of an address, but the bean maps BlockedKey to BlockedKeyJSON.
        // The next bean does the same for BlockedKeys.
        val serializer = InheritedJSONSerializer(BlockedKey::class.java, BlockedKeyJSON::class.java)
        return serializer
    }

    @Bean
    open fun blockedAddressesSerializer(): InheritedJSONSerializer<BlockedKeys, BlockedKeysJSON> {
        val serializer = InheritedJSONSerializer(BlockedKeys::class.java, BlockedKeysJSON::class.java)
        return serializer
    }

    @Bean
    open fun localeSerializer(): InheritedJSONSerializer<Locale, LocaleJSON> {
        val serializer = InheritedJSONSerializer(Locale::class.java, LocaleJSON::class.java).apply {
            // locale, language and name are the three Locale properties passed to selectByDefault.
            selectByDefault(Locale::locale)
            selectByDefault(Locale::language)
            selectByDefault(Locale::name)
        }
        return serializer
    }

    @Bean
    open fun endUserAgreementSerializer(): InheritedJSONSerializer<EndUserAgreement, EndUserAgreementJSON> {
        val serializer = InheritedJSONSerializer(EndUserAgreement::class.java, EndUserAgreementJSON::class.java).apply {
            // All six EndUserAgreement properties listed here go through selectByDefault, the
            // longest such list among these beans.
            selectByDefault(EndUserAgreement::enabled)
            selectByDefault(EndUserAgreement::text)
            selectByDefault(EndUserAgreement::majorVersion)
            selectByDefault(EndUserAgreement::minorVersion)
            selectByDefault(EndUserAgreement::requiredForREST)
            selectByDefault(EndUserAgreement::accepted)
        }
        return serializer
    }

    @Bean
    open fun migrationsSerializer(): InheritedJSONSerializer<Migration, MigrationsJSON> {
        val serializer = InheritedJSONSerializer(Migration::class.java, MigrationsJSON::class.java).apply {
            // id is the only Migration property passed to selectByDefault.
            selectByDefault(Migration::id)
        }
        return serializer
    }

    @Bean
    open fun updateStatusSerializer(): InheritedJSONSerializer<UpdateStatus, UpdateStatusJSON> {
        val serializer = InheritedJSONSerializer(UpdateStatus::class.java, UpdateStatusJSON::class.java)
        return serializer
    }

    @Bean
    open fun updateStatusInfoSerializer(): InheritedJSONSerializer<UpdateStatus.Update, UpdateStatusInfoJSON> {
        // UpdateStatus.Update has its own serializer targeting UpdateStatusInfoJSON, apart from
        // the UpdateStatusJSON serializer above.
        val serializer = InheritedJSONSerializer(UpdateStatus.Update::class.java, UpdateStatusInfoJSON::class.java)
        return serializer
    }

    @Bean
    open fun authSettingsSerializer(): InheritedJSONSerializer<ClientCertAuthSettings, ClientCertAuthSettingsJSON> {
        // authSettingsSerializer serves ClientCertAuthSettings, and its bean name comes from the
        // method, not from the type.
        val serializer = InheritedJSONSerializer(ClientCertAuthSettings::class.java,
                ClientCertAuthSettingsJSON::class.java)
        return serializer
    }

}
