/*
 * Stand-in for the device that hosts MusicService: starts it through Robolectric with the queue of a
 * JSON file (-Dqueue), plays every stream with Robolectric's ShadowMediaPlayer in place of audio,
 * prints the notification, then presses the buttons labelled in -Dpress in order, printing it after each.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.v2.core.common.music.MusicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class MusicHost
{
    @Test
    public void run() throws Exception
    {
        // Every stream gets a fixed 180000 ms length and prepares with no delay, whatever its URI.
        // A device reads the real stream and can fail to prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(stream -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("queue", "stubs/queue.json")))));
        ArrayList<MediaMetadataCompat> queue = new ArrayList<>();
        for(int i = 0; i < items.length(); i++)
        {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            for(Iterator<String> keys = items.getJSONObject(i).keys(); keys.hasNext(); )
            {
                String key = keys.next();
                builder.putString(key, items.getJSONObject(i).getString(key));
            }
            queue.add(builder.build());
        }
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class,
                new Intent().putParcelableArrayListExtra(MusicService.EXTRA_QUEUE, queue)).create().startCommand(0, 1);
        print("start", service);
        for(String press : System.getProperty("press", "").split(","))
        {
            Notification notification = shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(103);
            for(int i = 0; notification != null && i < notification.actions.length; i++)
            {
                if(notification.actions[i].title.toString().equalsIgnoreCase(press)) notification.actions[i].actionIntent.send();
            }
            if(!press.isEmpty()) print(press, service);
        }
    }

    /** Lets the service, its player and the art loader settle, then prints the notification. */
    private static void print(String step, ServiceController<MusicService> service) throws InterruptedException
    {
        for(int i = 0; i < 5; i++, Thread.sleep(40)) shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(103);
        if(n == null)
        {
            System.out.println(step + ": no notification");
            return;
        }
        StringBuilder buttons = new StringBuilder();
        for(Notification.Action action : n.actions) buttons.append('[').append(action.title).append(']');
        Bitmap icon = n.getLargeIcon().getBitmap();
        System.out.println(step + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " " + buttons + " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + " largeIcon=" + icon.getWidth() + "x" + icon.getHeight()
                + " tap=" + shadowOf(n.contentIntent).getSavedIntent().getDataString()
                + " foreground=" + !shadowOf(service.get()).isForegroundStopped());
    }
}
