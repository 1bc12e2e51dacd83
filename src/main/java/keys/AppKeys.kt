/*
 * Returns a fixed device id string that tests put into stub backend data.
 */
package keys

object AppKeys {
    fun encodedDevId(): String = "Qk7vX2pLr9TzM4wE"
}
