/*
 * Stand-in for the push SDK (not served): the settings of one notification channel, built as the
 * SDK's builder builds them.
 */
package com.pritanor.android.smartechpush.notification.channel

class SMTNotificationChannel private constructor(
    val channelId: String,
    val channelName: String,
    val importance: Int,
    val description: String?,
    val groupId: String?,
    val soundName: String?,
) {
    class Builder(private val id: String, private val name: String, private val importance: Int) {
        private var description: String? = null
        private var groupId: String? = null
        private var sound: String? = null

        fun setChannelDescription(description: String) = apply { this.description = description }
        fun setChannelGroupId(groupId: String) = apply { this.groupId = groupId }
        fun setNotificationSound(sound: String) = apply { this.sound = sound }
        fun build() = SMTNotificationChannel(id, name, importance, description, groupId, sound)
    }
}
