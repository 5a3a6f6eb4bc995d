package com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.request

import kotlinx.serialization.Serializable

/** The account server took a login request: [id] is polled for the API key with the e-mailed code. */
@Serializable
data class AppAuthResponse(val id: Long)
