/*
 * Creates a NotificationChannel from an id, a user-visible name and an importance level.
 */
package app.common;

import android.app.NotificationChannel;

public final class ChannelFactory {

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
