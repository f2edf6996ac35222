/*
 * Registers Spring beans, each a JSONSerializer that copies values from one access-grant view type
 * onto its matching JSON DTO. Each factory builds a serializer for a source and target class pair,
 * then adds mappings that pair a DTO setter with a lambda whose receiver is the source object. The
 * option-list bean pulls in the options collection, and each of the three concrete option kinds
 * gets its own bean.
 */
package jetbrains.jetpass.rest.api.access

import jetbrains.jetpass.dao.access.view.AccessGrantOption
import jetbrains.jetpass.dao.access.view.AccessGranter.OptionList
import jetbrains.jetpass.dao.access.view.AddGroupOption
import jetbrains.jetpass.dao.access.view.AddNewGroupOption
import jetbrains.jetpass.dao.access.view.GrantRoleOption
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.dto.AccessGrantOptionJSON
import jetbrains.jetpass.rest.dto.AccessGrantOptionListJSON
import jetbrains.jetpass.rest.dto.AddGroupOptionJSON
import jetbrains.jetpass.rest.dto.AddNewGroupOptionJSON
import jetbrains.jetpass.rest.dto.GrantRoleOptionJSON
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AccessGrantSerializers {

  /**
   * Copies the list's flag through plain map and its options collection through mapVector.
   */
  @Bean
  fun accessGrantOptionListSerializer(): JSONSerializer<OptionList, AccessGrantOptionListJSON> {
    val s = JSONSerializer(OptionList::class.java, AccessGrantOptionListJSON::class.java)
    s.map(AccessGrantOptionListJSON::setHasAlready) { hasAccessAlready }
    s.mapVector(AccessGrantOptionListJSON::setOptions) { options }
    return s
  }

  @Bean
  fun accessGrantOptionSerializer(): JSONSerializer<AccessGrantOption, AccessGrantOptionJSON> {
    // Adds no mappings, so this bean only fixes the class pair for the base option type.
    val s = JSONSerializer(AccessGrantOption::class.java, AccessGrantOptionJSON::class.java)
    // Nothing really to do here
    return s
  }

  @Bean
  fun grantRoleOptionSerializer(): JSONSerializer<GrantRoleOption, GrantRoleOptionJSON> {
    val s = JSONSerializer(GrantRoleOption::class.java, GrantRoleOptionJSON::class.java)
    s.mapScalar(GrantRoleOptionJSON::setProject) { project }
    s.mapScalar(GrantRoleOptionJSON::setRole) { role }
    return s
  }

  @Bean
  fun addGroupOptionSerializer(): JSONSerializer<AddGroupOption, AddGroupOptionJSON> {
    val s = JSONSerializer(AddGroupOption::class.java, AddGroupOptionJSON::class.java)
    s.mapScalar(AddGroupOptionJSON::setGroup) { group }
    return s
  }

  @Bean
  fun addNewGroupOptionSerializer(): JSONSerializer<AddNewGroupOption, AddNewGroupOptionJSON> {
    val s = JSONSerializer(AddNewGroupOption::class.java, AddNewGroupOptionJSON::class.java)
    // groupName goes through map, while project and role use mapScalar, the same split as in
    // grantRoleOptionSerializer.
    s.map(AddNewGroupOptionJSON::setGroupName) { groupName }
    s.mapScalar(AddNewGroupOptionJSON::setProject) { project }
    s.mapScalar(AddNewGroupOptionJSON::setRole) { role }
    return s
  }

}
