package jetbrains.jetpass.rest.api

import jetbrains.jetpass.rest.api.resource.BooleanQueryParam
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils

/**
 * Boolean query parameter named "archived".
 */
private val ARCHIVED_PARAM = BooleanQueryParam("archived")
private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean<HubPrincipalManager>()
