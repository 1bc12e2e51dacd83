// No decoder is written here: decode() hands the stored text on as it is.
package com.melriria.radio.limfjord.plus.danmark.utilities.encoding

object Decode {
    /**
     * Calling it twice gives the same result as calling it once.
     */
    fun decode(text: String): String = text
}
