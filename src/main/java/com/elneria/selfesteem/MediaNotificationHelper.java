/*
 * Builds the ongoing media notification for playback. It has one play/pause action whose
 * PendingIntent broadcasts ServicePlayer's play/pause action within this package, a tap that opens
 * HomeActivity, and a MediaStyle tied to one static MediaSessionCompat. On Android O and later a
 * notification channel is registered first and its id is passed to the builder. Each notification
 * built is also stored in lastNotification.
 */
package com.elneria.selfesteem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

public class MediaNotificationHelper {
    public static Notification lastNotification;
    // One media session serves every notification built, so none is left unreleased.
    private static MediaSessionCompat mediaSession;

    public static Notification buildNotification(Context context, int actionIcon) {
        // Channels do not exist before O, so there the package name is passed only to satisfy the
        // builder. Both branches yield Strings.packageName as the id.
        String channelName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createChannel(context) : Strings.packageName;

        if (mediaSession == null) {
            // The application context keeps the static session from holding on to the caller's
            // activity or service context.
            mediaSession = new MediaSessionCompat(context.getApplicationContext(), "tag");
        }

        Intent contentIntent = new Intent(context, HomeActivity.class);
        PendingIntent contentPendingIntent;
        // From Android 12 (S) every PendingIntent must declare its mutability, so a flag is
        // required there; older versions accept 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);
        }

        // The notification's action broadcasts the player's play/pause action to this app only.
        Intent playPauseIntent = new Intent(ServicePlayer.getPlayPauseAction()).setPackage(context.getPackageName());
        PendingIntent playPausePendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            playPausePendingIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras of this
            // new intent.
            playPausePendingIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(context, channelName)
                .setSmallIcon(R.drawable.ic_notify_icon) // required to show content
                .setContentTitle(Strings.appName)
                .setContentText("Bright Meadow Studio")
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .addAction(actionIcon, "", playPausePendingIntent)
                .setStyle(new MediaStyle().setShowActionsInCompactView(0).setMediaSession(mediaSession.getSessionToken()))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentPendingIntent)
                .build();
        lastNotification = notification;

        return notification;
    }

    /**
     * Runs on every build from O on. Registering an id that already exists updates only its name
     * and description, so the sound, light and importance from the first registration persist.
     */
    private static String createChannel(Context context) {
        String channelName = Strings.packageName;
        String channelDescription = Strings.audioStateLabel;

        try {
            // registering channel is required for recent android, with importance
            NotificationChannel mChannel = new NotificationChannel(channelName, channelDescription, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.WHITE);
            // This replaces the high importance given in the constructor with default importance
            // before registration, and the sound cleared above keeps updates silent.
            mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        return channelName;
    }
}
