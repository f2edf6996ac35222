package jetbrains.jetpass.rest.api

import jetbrains.jetpass.rest.api.resource.BooleanQueryParam

/**
 * Boolean query parameter named "keepUsers".
 */
private val KEEP_USERS = BooleanQueryParam("keepUsers")
