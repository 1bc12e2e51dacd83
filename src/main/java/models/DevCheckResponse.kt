/*
 * Gson target for the device check reply: a status flag and a message.
 */
package models

class DevCheckResponse {
    private var status: Boolean? = null
    private var message: String? = null

    fun getStatus(): Boolean? = status

    fun getMessage(): String? = message
}
