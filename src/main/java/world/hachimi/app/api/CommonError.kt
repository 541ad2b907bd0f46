/*
 * Serializable error payload that pairs a code string with a message.
 */
package world.hachimi.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CommonError(
    val code: String,
    val msg: String,
)
