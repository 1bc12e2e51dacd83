/*
 * EventBus messages: a channels-loaded signal with no data, and a tab switch carrying a menu id.
 */
package events

class ChannelsLoadedEvent

class TabChangeEvent(private val tabId: Int) {
    fun getTabId(): Int = tabId
}
