/*
 * Describes a notification for a foreground service as plain values and turns them into an Android
 * Notification on demand. Instances come only from the nested Builder, from the default in the
 * companion, or from a Parcel, since the constructor is private. getNotification either hands the
 * default id and channel pair to the shared notifications helper or assembles a NotificationCompat
 * notification, filling in a launch-activity intent when none was given. The Parcelable pair
 * writeToParcel and createFromParcel must keep the same field order so instances survive being
 * passed between components.
 */
package com.lantavia.evrovio.sdk.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcel
import android.os.Parcelable

import androidx.core.app.NotificationCompat

import com.bd.android.shared.notifications.NotificationsUtils

/**
 * Model class used to create an [android.app.Notification] instance used in a foreground service
 */
public data class EvroVioForegroundNotification private constructor(
    val id: Int,
    val channelId: String,
    val title: String? = null,
    val message: String? = null,
    val category: String? = null,
    val smallIconResId: Int = -1,
    val iconColorId: Int = -1,
    val autoCancel: Boolean = false,
    val ongoing: Boolean = true,
    val contentIntent: PendingIntent? = null,
    val priority: Int = Notification.PRIORITY_DEFAULT,
    val foregroundServiceBehavior: Int = Notification.FOREGROUND_SERVICE_DEFAULT
) : Parcelable {
    /**
     * Builds a tap action that opens this app's launcher activity; CLEAR_TOP with SINGLE_TOP
     * brings an existing instance forward instead of stacking a new one. Request code 0 plus
     * FLAG_UPDATE_CURRENT means every call targets the same PendingIntent and refreshes its
     * extras, while FLAG_IMMUTABLE stops receivers from altering it. Without a launcher activity
     * there is no tap action.
     */
    private fun getDefaultPendingIntent(context: Context): PendingIntent? {
        val packageManager: PackageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } ?: return null
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun getEvroVioNotification(context: Context = EvroVioProvider.context): Notification =
        NotificationsUtils.getDefaultForegroundNotification(context)

    /**
     * Id 9999 on channel FGND_SERVICES is exactly what defaultNotification builds, so that
     * instance is rendered by the shared helper and none of its other fields are used. Any other
     * id builds a fresh notification in which the optional text, category and icon are applied
     * only when set.
     */
    public fun getNotification(context: Context = EvroVioProvider.context): Notification {
        // The SDK's default notification is built by the shared notifications helper
        if (id == 9999 && channelId == "FGND_SERVICES") {
            return getEvroVioNotification(context)
        }
        return NotificationCompat.Builder(context, channelId)
            .setAutoCancel(autoCancel)
            .setOngoing(ongoing)
            .setPriority(priority)
            .setForegroundServiceBehavior(
                foregroundServiceBehavior
            ).apply {
                title?.let { title ->
                    setContentTitle(title)
                }
                // The same message is also set as big text so it can expand instead of being cut
                // to a single line.
                message?.let { message ->
                    setContentText(message)
                    setStyle(NotificationCompat.BigTextStyle().bigText(message))
                }
                category?.let { category ->
                    setCategory(category)
                }

                // -1 is the Builder's default meaning no icon, so no small icon is set then.
                if (smallIconResId != -1)
                    setSmallIcon(smallIconResId)
                setContentIntent(contentIntent ?: getDefaultPendingIntent(context))
            }.build()
    }

    /**
     * Posts the given description under this instance's id, not the argument's, so it replaces the
     * notification this instance posted; for example, calling it on the default notification with
     * a custom one reuses id 9999.
     */
    public fun updateForegroundNotification(notification: EvroVioForegroundNotification) {
        (EvroVioProvider.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
            id,
            notification.getNotification()
        )
    }


    @Suppress("unused")
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format: createFromParcel reads the same twelve values in the
     * same order, and booleans go as bytes 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(channelId)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(category)
        parcel.writeInt(smallIconResId)
        parcel.writeInt(iconColorId)
        parcel.writeByte(if (autoCancel) 1.toByte() else 0)
        parcel.writeByte(if (ongoing) 1.toByte() else 0)
        parcel.writeParcelable(contentIntent, flags)
        parcel.writeInt(priority)
        parcel.writeInt(foregroundServiceBehavior)
    }

    /**
     * Doubles as the Parcelable CREATOR the platform looks up; a null channel string read back
     * becomes empty through orEmpty.
     */
    public companion object CREATOR : Parcelable.Creator<EvroVioForegroundNotification> {
        override fun createFromParcel(parcel: Parcel): EvroVioForegroundNotification {
            return EvroVioForegroundNotification(
                parcel.readInt(),
                parcel.readString().orEmpty(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                parcel.readParcelable(PendingIntent::class.java.classLoader),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<EvroVioForegroundNotification?> {
            return arrayOfNulls(size)
        }

        /**
         * A getter, so each access builds a new instance carrying the id and channel pair that
         * getNotification routes to the shared helper.
         */
        public val defaultNotification: EvroVioForegroundNotification
            get() = Builder(9999, "FGND_SERVICES").build()
    }

    /**
     * Collects settings through chained setters that each return the same Builder; its defaults
     * match the constructor's, so unset fields build as if omitted.
     */
    public class Builder(private val notificationId: Int, val channelId: String) {
        private var title: String? = null
        private var message: String? = null
        private var category: String? = null
        private var smallIconResId: Int = -1
        private var iconColorId: Int = -1
        private var autoCancel: Boolean = false
        private var ongoing: Boolean = true
        private var contentIntent: PendingIntent? = null
        private var priority: Int = Notification.PRIORITY_DEFAULT
        private var foregroundServiceBehavior: Int = Notification.FOREGROUND_SERVICE_DEFAULT

        public fun build(): EvroVioForegroundNotification {
            return EvroVioForegroundNotification(
                notificationId,
                channelId,
                title,
                message,
                category,
                smallIconResId,
                iconColorId,
                autoCancel,
                ongoing,
                contentIntent,
                priority,
                foregroundServiceBehavior
            )
        }

        public fun setAutoCancel(autoCancel: Boolean): Builder {
            this.autoCancel = autoCancel
            return this
        }

        public fun setCategory(category: String): Builder {
            this.category = category
            return this
        }

        public fun setContentIntent(intent: PendingIntent): Builder {
            this.contentIntent = intent
            return this
        }

        public fun setContentText(message: String): Builder {
            this.message = message
            return this
        }

        public fun setContentTitle(title: String): Builder {
            this.title = title
            return this
        }

        public fun setForegroundServiceBehavior(behavior: Int): Builder {
            this.foregroundServiceBehavior = behavior
            return this
        }

        public fun setIconColorId(iconColorId: Int): Builder {
            this.iconColorId = iconColorId
            return this
        }

        public fun setOngoing(ongoing: Boolean): Builder {
            this.ongoing = ongoing
            return this
        }

        public fun setPriority(priority: Int): Builder {
            this.priority = priority
            return this
        }

        public fun setSmallIcon(iconResId: Int): Builder {
            this.smallIconResId = iconResId
            return this
        }
    }
}
