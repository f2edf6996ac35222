/*
 * Checks that objects passed through asJSON with a FieldQuery produce the expected JSON, comparing
 * parsed trees so that key order and whitespace do not matter. The companion object holds one
 * shared mapper and sets SpringUtils.context to a context scanned from the jetbrains.jetpass
 * package, so the context exists before any check runs. Each test builds plain domain objects and
 * calls check either with no field list or with an explicit one. It then asserts that only the
 * default or the named properties appear.
 */
package jetbrains.jetpass

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.jetpass.api.event.AggregationChange
import jetbrains.jetpass.api.event.LinkChange
import jetbrains.jetpass.api.event.LinkData
import jetbrains.jetpass.api.event.PrimitiveChange
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.dao.access.view.AccessGranter
import jetbrains.jetpass.dao.access.view.AddGroupOption
import jetbrains.jetpass.dao.access.view.AddNewGroupOption
import jetbrains.jetpass.dao.access.view.GrantRoleOption
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.MigrationsJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

class SerializerBeansTest {
    companion object {
        /**
         * NON_EMPTY drops null values, empty strings and empty collections when the asJSON result
         * is written. So an expectation of {} holds when every selected field writes nothing.
         */
        private val mapper = ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY)

        init {
            // Runs once, when the companion is first initialized, before any test method reaches
            // check.
            SpringUtils.context = AnnotationConfigApplicationContext("jetbrains.jetpass")
        }
    }

    /** The value serialized through the manager, with the defaults when fields is null. */
    private fun check(expected: String, value: Any, fields: String? = null) =
        assertEquals(mapper.readTree(expected), mapper.readTree(mapper.writeValueAsString(asJSON<Any>(value, FieldQuery(fields)))))

    @Test
    fun passwordsNeverReachJson() {
        // Even when password is named in fields, the result is {}, so the value given to the
        // constructor never appears in the output.
        check("{}", SMTPSettings("secret"), "password")
        check("{}", JabberSettings("secret"), "password")
    }

    @Test
    fun defaultSelectionsAndExplicitFields() {
        val status = BackupSettings.Status(true, listOf(BackupSettings.Data("b.zip", 5)))
        // With no field list, Status writes only inProgress; the savedData list appears only when
        // it is named in fields.
        check("""{"inProgress":true}""", status)
        check("""{"savedData":[{"name":"b.zip","size":5}]}""", status, "savedData")
        // With no field list, Locale and EndUserAgreement write every constructor value, and the
        // expected JSON keeps requiredForREST as false.
        check("""{"locale":"de_DE","language":"de","name":"Deutsch"}""", Locale("de_DE", "de", "Deutsch"))
        check("""{"enabled":true,"text":"t","majorVersion":1,"minorVersion":2,"requiredForREST":false,"accepted":true}""",
            EndUserAgreement(true, "t", 1, 2, false, true))
        val migration = MigrationsJSON().apply { id = "m"; name = "seed" }
        // By default MigrationsJSON writes only id. Naming name alone yields only name, so an
        // explicit list replaces the default set rather than adding to it.
        check("""{"id":"m"}""", migration)
        check("""{"name":"seed"}""", migration, "name")
    }

    @Test
    fun eachChangeGoesThroughItsMostSpecificSerializer() {
        // AggregationChange nests one PrimitiveChange and one LinkChange in childChanges. The
        // expected JSON shows each child with the properties of its own type: newValue and
        // oldValue for the first, added and removed for the second.
        val change = AggregationChange("team", "set", listOf(PrimitiveChange("name", "string", "new", "old"),
            LinkChange("users", "link", listOf(LinkData("u1", "Ann")), listOf(LinkData("u2", "Bob")))))
        check("""{"fieldName":"team","fieldType":"set","childChanges":[
            {"fieldName":"name","fieldType":"string","newValue":"new","oldValue":"old"},
            {"fieldName":"users","fieldType":"link","added":[{"id":"u1","presentation":"Ann"}],"removed":[{"id":"u2","presentation":"Bob"}]}]}""", change)
    }

    @Test
    fun accessGrantOptionsAreSerializedByTheirOwnType() {
        val project = ProjectJSON().apply { id = "p"; key = "PRJ"; name = "Project" }
        val role = RoleJSON().apply { id = "r"; key = "dev"; name = "Developer" }
        // The grant options carry projects and roles that have ids and names set, but the query
        // asks only for their keys.
        val options = listOf(GrantRoleOption(project, role), AddGroupOption(UserGroupJSON().apply { id = "g"; name = "Group" }), AddNewGroupOption("new", project, role))
        // The nested query lists project(key), role(key), group(name) and groupName for every
        // option. Each option writes only the properties its type has, so AddGroupOption yields
        // just group, and neither grant option writes a group.
        check("""{"hasAlready":true,"options":[{"project":{"key":"PRJ"},"role":{"key":"dev"}},{"group":{"name":"Group"}},
            {"groupName":"new","project":{"key":"PRJ"},"role":{"key":"dev"}}]}""",
            AccessGranter.OptionList(true, options), "hasAlready,options(project(key),role(key),group(name),groupName)")
    }
}
