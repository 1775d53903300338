/*
 * Drives MusicService under Robolectric through its start intent and through the PendingIntents of
 * its notification's buttons. It then checks the notification posted under id 103, the service's
 * foreground state and the state of the shadowed MediaPlayer. start destroys any previous service,
 * builds a new one with the given queue and idles the main looper so posted work runs; press idles
 * the same way after sending a button's intent. Private fields are read by reflection, and the
 * sections "music", "podcasts", "radio" and "tv" are expected to carry different settings.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.credicampo.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest
{
    /**
     * Replaced by each start call, so only the latest service is inspected.
     */
    private ServiceController<MusicService> mService;

    @Before
    public void playAnyStream()
    {
        // Gives every data source a 60000 ms length and no prepare delay, so prepareAsync
        // completes once the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static MediaMetadataCompat item(String id, String section, String art)
    {
        // "__UNFORMATTED_ID__" is "u" plus the id, for example "u1" for item "1", which is the
        // value the deep link test expects in the tap intent.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://localhost/" + id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + id)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "list")
                .putString("__UNFORMATTED_ID__", "u" + id)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    private void start(MediaMetadataCompat... items)
    {
        // Destroying runs onDestroy, which stops the old notification and releases the old player
        // before the next service starts.
        if(mService != null) mService.destroy();
        Intent intent = new Intent().putParcelableArrayListExtra(MusicService.EXTRA_QUEUE, new ArrayList<>(Arrays.asList(items)));
        mService = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        // Runs posted work such as onPrepared and routed session callbacks, so assertions see the
        // started player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification()
    {
        return shadowOf(mService.get().getSystemService(NotificationManager.class)).getNotification(103);
    }

    private List<String> buttons()
    {
        List<String> labels = new ArrayList<>();
        // Labels are listed in notification order, so list equality also checks button order.
        for(Notification.Action action : notification().actions) labels.add(action.title.toString());
        return labels;
    }

    private void press(String label) throws Exception
    {
        // An unknown label gives index -1 and throws, failing the test.
        notification().actions[buttons().indexOf(label)].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private State player()
    {
        // Reads the private field "mPlayer" by name, so renaming that field breaks these helpers.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(mService.get(), "mPlayer")).getState();
    }

    private MusicNotificationManager manager()
    {
        return ReflectionHelpers.getField(mService.get(), "mNotificationManager");
    }

    private String title()
    {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private boolean ongoing()
    {
        return (notification().flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    private int largeIconWidth()
    {
        return notification().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void startingAQueuePostsTheForegroundNotification()
    {
        // Two items on the first: Next is offered but Previous is not.
        start(item("1", "music", null), item("2", "music", null));
        assertEquals("Title 1", title());
        assertEquals("Artist 1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Pause", "Next"), buttons());
        assertEquals(Color.DKGRAY, notification().color);
        // The foreground notification must use the same id the helpers read.
        assertEquals(103, shadowOf(mService.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(mService.get()).isForegroundStopped());
        assertEquals(State.STARTED, player());
    }

    @Test
    public void largeIconIsTheTrackIconUntilTheArtIsCachedElseTheAppIcon() throws Exception
    {
        // A pipe holds the art back until the notification has shown the generic track icon
        File art = new File(System.getProperty("java.io.tmpdir"), "art" + System.nanoTime());
        // mkfifo needs a Unix-like system; reading the pipe blocks the fetch thread until the art
        // is written below.
        new ProcessBuilder("mkfifo", art.getPath()).start().waitFor();
        start(item("1", "music", art.toURI().toString()));
        // Width 24 is what the generic track icon is expected to have.
        assertEquals(24, largeIconWidth());
        try(FileOutputStream out = new FileOutputStream(art))
        {
            // A 5 by 7 PNG, so width 5 tells the fetched art apart from either icon.
            ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // Polls for up to 100 times 50 ms, about 5 seconds, idling so the listener posted by the
        // fetch thread can run.
        for(int i = 0; i < 100 && largeIconWidth() != 5; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, largeIconWidth());

        // A missing file fails to load, nothing is cached, and the track icon stays.
        start(item("2", "music", "file:/missing/art.png"));
        assertEquals(24, largeIconWidth());
        // With no art URL, the expected width 48 is the app icon.
        start(item("3", "music", null));
        assertEquals(48, largeIconWidth());
    }

    @Test
    public void sectionWithDisabledPlayerGetsNoNotification()
    {
        // The "podcasts" section disables the notification player.
        start(item("1", "podcasts", null));
        assertNull(notification());
        mService.destroy();
    }

    @Test
    public void notificationFollowsPlaybackAndItsButtonsReachThePlayer() throws Exception
    {
        start(item("1", "music", null), item("2", "music", null), item("3", "music", null));
        // While music plays, the notification is ongoing and shows a chronometer.
        assertTrue(ongoing());
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // Pausing swaps Pause for Play and lets the notification be dismissed.
        press("Pause");
        assertEquals(Arrays.asList("Play", "Next"), buttons());
        assertFalse(ongoing());
        assertEquals(State.PAUSED, player());

        // Play on the same paused item resumes it without preparing again.
        press("Play");
        assertEquals(Arrays.asList("Pause", "Next"), buttons());
        assertTrue(ongoing());
        assertEquals(State.STARTED, player());

        // The notification is restarted with another playlist id; the checks below require Next
        // and Previous to still move through the service's queue.
        manager().startNotification("music", "other list");
        press("Next");
        assertEquals("Title 2", title());
        press("Next");
        assertEquals("Title 3", title());
        // On the last of three items, Next is gone.
        assertEquals(Arrays.asList("Previous", "Pause"), buttons());
        press("Previous");
        assertEquals("Title 2", title());
        // On the middle item all three buttons show.
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), buttons());
    }

    @Test
    public void liveStopResetsOrStopsAsTheSectionSays() throws Exception
    {
        // "radio" is a live section set to drop its buffer when stopped, so its first button shows
        // a stop icon.
        start(item("1", "radio", null));
        assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        // Pressing that button resets the player to IDLE and leaves the foreground, yet keeps the
        // notification.
        assertEquals(State.IDLE, player());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertNotNull(notification());

        // "tv" is expected to stop rather than reset, so the player ends in STOPPED.
        start(item("2", "tv", null));
        press("Pause");
        assertEquals(State.STOPPED, player());
    }

    @Test
    public void tapOpensTheSplashscreenWithTheDeepLink()
    {
        start(item("1", "music", null));
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("app://#!section=1&item=u1", tap.getDataString());

        // Without an unformatted id the link is the empty string.
        start(new MediaMetadataCompat.Builder(item("2", "music", null)).putString("__UNFORMATTED_ID__", null).build());
        assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void stopNotificationRemovesItAndStopsListeningToTheButtons() throws Exception
    {
        start(item("1", "music", null));
        // Kept so its intent can still be sent after the notification is gone.
        Notification.Action pause = notification().actions[0];
        manager().stopNotification();
        assertNull(notification());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());

        pause.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The player stays STARTED, so the old button no longer reaches the session.
        assertEquals(State.STARTED, player());
    }
}
