/*
 * Gson fills these private fields from the channel list reply by field name, and every value can
 * be null when absent.
 */
package com.melriria.radio.limfjord.plus.danmark.utilities

class RadioChannelModel {
    private var data: List<Channel>? = null

    fun getData(): List<Channel>? = data

    class Channel(private var name: String? = null, private var url: String? = null, private var image: String? = null) {
        fun getName(): String? = name

        fun getUrl(): String? = url

        fun getImage(): String? = image
    }
}
