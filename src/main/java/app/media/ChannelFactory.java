/*
 * Creates a NotificationChannel from an id, a user-visible label and an importance level.
 */
package app.media;

import android.app.NotificationChannel;

public final class ChannelFactory
{
    public static NotificationChannel createChannel(String name, CharSequence label, int importance)
    {
        return new NotificationChannel(name, label, importance);
    }
}
