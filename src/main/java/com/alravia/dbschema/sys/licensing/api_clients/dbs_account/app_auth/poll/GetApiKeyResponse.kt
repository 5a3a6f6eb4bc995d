package com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.poll

import kotlinx.serialization.Serializable

/** The installation's API key for the product account. */
@Serializable
data class GetApiKeyResponse(val apiKey: String)
