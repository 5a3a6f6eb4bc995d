package com.alravia.dbschema.sys.licensing.api_clients.activation.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The activation server's answer to an activation request; `type` tells which. */
@Serializable
sealed class ActivationResponse

@Serializable
@SerialName("success")
data class SuccessActivationResponse(val activationId: String) : ActivationResponse()

@Serializable
@SerialName("error")
data class ErrorActivationResponse(val error: ActivationError) : ActivationResponse()

/** Why the server refused; shown to the user as its message. */
@Serializable
data class ActivationError(val code: String, val message: String) {
    override fun toString(): String = message
}
