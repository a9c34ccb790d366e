/*
 * Checks whether the app may post notifications and posts them. Each show method first calls
 * isNotificationChannelEnabled. Only then does it build an o_2.h_2 through getBuilder, add its own
 * extras and pass the result of g() to NotificationManagerCompat.notify; otherwise it only logs.
 * The foreground helpers instead create the foreground services channel on demand and fill in a
 * default title, message, icon and launch intent. Channel queries apply only from API 26; below
 * that every channel counts as present and enabled.
 */
package com.bd.android.shared.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.NotificationCompat;

public final class NotificationsUtils {
    public static final String FOREGROUND_SERVICES_ID = "FGND_SERVICES";
    /**
     * Passed to C for every foreground services notification built here, so they all share this
     * one value.
     */
    private static final String GROUP_FOREGROUND_TRICK = "GroupWithoutSummaryTrick";
    /**
     * Zero is the value treated as no resource: a smallIconResId of 0 falls back to the default
     * logo, and a color id of 0 skips coloring.
     */
    public static final int INVALID_NOTIFICATION_RES_ID = 0;
    public static final String TAG = NotificationsUtils.class.getSimpleName();

    private static void createNotificationChannel(Context context) {
        // The channel id comes from a string resource. Once the channel exists, isChannelCreated
        // short-circuits later calls. Below API 26 that check returns true, so nothing happens.
        String channelId = context.getString(R.string.FGND_SERVICES_ID);
        if (!isChannelCreated(context, channelId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> channels = new ArrayList<>();
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.notif_cat_foreground_services), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(context.getString(R.string.notif_cat_foreground_services_desc).replace("{app_name_long}", context.getString(R.string.app_name_long)));
                channels.add(channel);
                // A null manager means the channel is not created, and the next call tries again.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                if (notificationManager != null) {
                    notificationManager.createNotificationChannels(channels);
                }
            }
        }
    }

    public static boolean requestNotificationPermission(Activity activity, int permissionReqCode) {
        // Returns true when a request was actually issued, meaning the permission was not yet
        // granted. The answer comes back through the activity's permission result callback with
        // permissionReqCode.
        boolean requestingPermission = !isNotificationPermissionGranted(activity);
        if (requestingPermission) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, permissionReqCode);
        }
        return requestingPermission;
    }

    public static boolean isNotificationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
    }

    public static boolean hasNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationChannelEnabled(String channelId, Context context) {
        // A global opt-out for the app overrides any channel setting.
        if (!hasNotificationsEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = NotificationManagerCompat.from(context).getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel != null && channel.getId().equals(channelId)) {
                    // A channel counts as disabled only when its importance is none. A channelId with
                    // no matching channel, or any API below 26, is treated as enabled.
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        }
        return true;
    }

    public static int getNotificationChannelImportance(String channelId, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = NotificationManagerCompat.from(context).getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel != null && channel.getId().equals(channelId)) {
                    return channel.getImportance();
                }
            }
        }
        // -1000 is returned when the channel is absent or the API is below 26, so callers can tell
        // that case apart from a real importance.
        return -1000;
    }

    public static int numberOfChannelsDisabled(Context context) {
        int count = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = NotificationManagerCompat.from(context).getNotificationChannels();
            for (NotificationChannel channel : channels) {
                // Each channel is checked through isNotificationChannelEnabled, which rescans the
                // list. With app notifications turned off globally, every channel counts, so three
                // channels give 3 even if none has importance 0.
                if (channel != null && !isNotificationChannelEnabled(channel.getId(), context)) {
                    count++;
                }
            }
        }
        return count;
    }

    public static boolean isChannelCreated(Context context, String channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // A null manager is reported as not created.
            return (notificationManager == null || notificationManager.getNotificationChannel(channel) == null) ? false : true;
        }
        return true;
    }

    @SuppressLint({"MissingPermission"})
    public static void showNotification(@NonNull Context context, @NonNull String channelId, int notificationId, @NonNull String title, @NonNull String message, int smallIconId, int colorId, boolean onGoing, boolean autoCancel, boolean highPriority, PendingIntent contentIntent, PendingIntent deleteIntent) {
        // Nothing is posted when either the app or this channel is disabled; the call only writes
        // a debug log.
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconId, colorId, onGoing, autoCancel, highPriority, contentIntent, deleteIntent);
            notificationManager.notify(notificationId, builder.build());
            return;
        }
        BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
    }

    @SuppressLint({"MissingPermission"})
    public static void showNotification(@NonNull Context context, @NonNull String channelId, int notificationId, @NonNull String title, @NonNull String message, int smallIconId, int colorId, boolean onGoing, boolean autoCancel, boolean highPriority, PendingIntent contentIntent, PendingIntent deleteIntent, boolean displayOnLockScreen) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconId, colorId, onGoing, autoCancel, highPriority, contentIntent, deleteIntent);
            // M(4) and B(contentIntent, true) are applied only when displayOnLockScreen is set;
            // otherwise the result matches the shorter overload.
            if (displayOnLockScreen) {
                builder.setPriority(4);
                builder.setFullScreenIntent(contentIntent, true);
            }
            notificationManager.notify(notificationId, builder.build());
            return;
        }
        BDUtils.logDebugInfo(TAG, "Not showing showNotification. Notifications or Channel are not enabled");
    }

    @SuppressLint({"MissingPermission"})
    public static void showNotificationWithActionButtons(@NonNull Context context, @NonNull String channelId, int notificationId, @NonNull String title, @NonNull String message, int smallIconId, int colorId, boolean onGoing, boolean autoCancel, PendingIntent contentIntent, NotificationCompat.Action[] actionButtons, PendingIntent deleteIntent) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconId, colorId, onGoing, autoCancel, false, contentIntent, deleteIntent);
            // A null actionButtons array posts the notification with no b calls; otherwise each
            // element is added in array order. highPriority is always false here.
            if (actionButtons != null) {
                for (NotificationCompat.Action action : actionButtons) {
                    builder.addAction(action);
                }
            }
            notificationManager.notify(notificationId, builder.build());
            return;
        }
        BDUtils.logDebugInfo(TAG, "Not showing showNotificationWithActionButtons. Notifications or Channel are not enabled");
    }

    @SuppressLint({"MissingPermission"})
    public static void showProgressNotification(@NonNull Context context, @NonNull String channelId, int notificationId, @NonNull String title, @NonNull String message, @NonNull String subTitle, int smallIconId, int colorId, boolean autoCancel, PendingIntent contentIntent, int progress, int maxProgress, boolean indeterminate) {
        if (isNotificationChannelEnabled(channelId, context)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The onGoing argument is true only below API 26, so from API 26 on it is passed as
            // false. No delete intent is set.
            NotificationCompat.Builder builder = getBuilder(context, channelId, title, message, smallIconId, colorId, Build.VERSION.SDK_INT < Build.VERSION_CODES.O, autoCancel, false, contentIntent, null);
            builder.setProgress(progress, maxProgress, indeterminate);
            builder.setContentInfo(subTitle);
            notificationManager.notify(notificationId, builder.build());
            return;
        }
        BDUtils.logDebugInfo(TAG, "Not showing showProgressNotification. Notifications or Channel are not enabled");
    }

    public static Notification getDefaultForegroundNotification(Context context) {
        // Uses the default title, message and icon, and applies notification_icon_color when
        // IS_NOTIF_COLORIZED is true.
        NotificationCompat.Builder builder = getForegroundServicesNotification(context, R.color.notification_icon_color);
        return builder.build();
    }

    public static Notification getForegroundNotification(Context context, String notificationTitle, String notificationMessage, int smallIconResId, int notificationColor) {
        NotificationCompat.Builder builder = getForegroundServicesNotification(context, notificationTitle, notificationMessage, smallIconResId, notificationColor);
        return builder.build();
    }

    public static NotificationCompat.Builder getForegroundServicesNotification(Context context, int notificationColor) {
        // A null title and message and an icon id of 0 select the defaults in the five-argument
        // overload.
        return getForegroundServicesNotification(context, null, null, 0, notificationColor);
    }

    public static NotificationCompat.Builder getForegroundServicesNotification(Context context, String notificationTitle, String notificationMessage, int smallIconResId, int notificationColor) {
        // The channel is ensured before the builder is created with FOREGROUND_SERVICES_ID as its
        // channel id.
        createNotificationChannel(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, FOREGROUND_SERVICES_ID);
        if (notificationMessage == null) {
            notificationMessage = context.getString(R.string.notification_fg_service_content);
        }
        // getLaunchIntentForPackage returns null when the package has no launchable activity; in
        // that case the flag setting is skipped.
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (mainIntent != null) {
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 and the same launch intent give every foreground notification the same
        // PendingIntent.
        PendingIntent mainPendingIntent = mainIntent != null ? PendingIntent.getActivity(context, 0, mainIntent, pendingIntentFlags) : null;
        if (notificationTitle == null) {
            // Placeholders are filled only for the default title; a caller-supplied title is used
            // as is.
            notificationTitle = context.getString(R.string.notification_fg_service_title).replace("{company_name}", context.getString(R.string.company_name)).replace("{app_name}", context.getString(R.string.app_name));
        }
        // The message is passed both to v and, through a new o_2.f_2, to Z. An icon id of 0
        // selects notification_app_logo.
        notificationBuilder.setOngoing(true).setContentTitle(notificationTitle).setContentText(notificationMessage).setVisibility(Notification.VISIBILITY_SECRET).setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage)).setSmallIcon(smallIconResId == 0 ? R.drawable.notification_app_logo : smallIconResId).setShowWhen(false).setContentIntent(mainPendingIntent);
        NotificationCompat.Builder notificationBuilder2 = notificationBuilder.setGroup(GROUP_FOREGROUND_TRICK);
        notificationBuilder2.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        // Coloring needs both a non-zero color resource and IS_NOTIF_COLORIZED set to true; the
        // resource id is resolved to a color value before r is called.
        if (notificationColor != 0 && context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)) {
            int color = ContextCompat.getColor(context, notificationColor);
            notificationBuilder.setColor(color);
        }
        // The builder is returned before g() is called, so callers can add more to it first.
        return notificationBuilder;
    }

    private static NotificationCompat.Builder getBuilder(@NonNull Context context, @NonNull String channelId, @NonNull String title, @NonNull String message, int smallIconId, int colorId, boolean onGoing, boolean autoCancel, boolean highPriority, PendingIntent contentIntent, PendingIntent deleteIntent) {
        // Shared base for the show methods: message goes to v and, inside an o_2.f_2, to Z;
        // autoCancel goes to l and onGoing goes to K.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentText(message).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setSmallIcon(smallIconId).setAutoCancel(autoCancel).setOngoing(onGoing);
        if (colorId != 0 && context.getResources().getBoolean(R.bool.IS_NOTIF_COLORIZED)) {
            int color = ContextCompat.getColor(context, colorId);
            notificationBuilder.setColor(color);
        }
        if (contentIntent != null) {
            notificationBuilder.setContentIntent(contentIntent);
        } else {
            // With no content intent, a PendingIntent wrapping an empty Intent is used instead,
            // with request code 0 and the same flag pair as the foreground builder.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (deleteIntent != null) {
            // The delete intent is optional and is left unset when null.
            notificationBuilder.setDeleteIntent(deleteIntent);
        }
        if (highPriority) {
            // When highPriority is false, f0 is never called, whereas the foreground builder
            // always passes -1.
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        return notificationBuilder;
    }
}
