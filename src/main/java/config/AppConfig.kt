/*
 * Fixed settings: the API base address and two constant flags.
 */
package config

object AppConfig {
    const val BASE_URL = "http://127.0.0.1:18089/"

    fun isTestMode(): Boolean = true

    fun shouldKillOnDestroy(): Boolean = false
}
