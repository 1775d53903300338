/*
 * Plays a queue of media items through one MediaPlayer and publishes each item's metadata and
 * playback state on a MediaSessionCompat, whose callback turns transport commands into player
 * calls. A start intent replaces the queue and calls play(0). play points mIndex at the item, sets
 * the session metadata, resets the player, prepares the stream asynchronously, sets the state to
 * PLAYING and starts the notification. onPrepared then starts the player only if the state is
 * still PLAYING. mIndex and mState are shared by the session callback, the player listeners and
 * setState, which derives the skip actions from mIndex. onCreate must build the session, player
 * and notification manager before any command arrives.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.credicampo.R;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a queue of {@link MediaMetadataCompat} items and owns the media session that
 * {@link MusicNotificationManager} shows and controls
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    /**
     * Key of the parcelable ArrayList of MediaMetadataCompat items carried by the start intent.
     */
    public static final String EXTRA_QUEUE = "com.obvizo.v2.music.QUEUE";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    /**
     * Replaced as a whole by onStartCommand; the art callback in play compares items in it by
     * identity.
     */
    private List<MediaMetadataCompat> mQueue = new ArrayList<>();
    /**
     * Position of the current item in mQueue; setState reads it to decide which skip actions to
     * advertise.
     */
    private int mIndex;
    /**
     * Last state passed to setState; onPrepared starts sound only when it is PLAYING, and
     * onPlayFromMediaId resumes in place only when it is PAUSED.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Notification channels exist only from API 26, so older devices skip this step.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "media_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public void onPause()
            {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras)
            {
                // With items "1", "2" and "3" paused on "2" (mIndex 1), playFromMediaId("2")
                // resumes from the paused position. After a stop or reset, or for "3", the search
                // below calls play, and the stream is prepared again.
                if(mState == PlaybackStateCompat.STATE_PAUSED && mediaId.equals(getMediaId(mIndex)))
                {
                    mPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                    return;
                }
                // The first item with a matching id wins; an id found in no item does nothing.
                for(int i = 0; i < mQueue.size(); i++)
                {
                    if(mediaId.equals(getMediaId(i)))
                    {
                        play(i);
                        return;
                    }
                }
            }

            @Override
            public void onStop()
            {
                mPlayer.stop();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            @Override
            public void onCustomAction(String action, Bundle extras)
            {
                // Drops the stream and its buffer; the next play prepares the stream afresh
                if("ACTION_RESET".equals(action))
                {
                    // Setting STOPPED rather than PAUSED makes a later playFromMediaId take the
                    // search path, whose play call sets the data source again.
                    mPlayer.reset();
                    setState(PlaybackStateCompat.STATE_STOPPED);
                }
            }

            @Override
            public void onSkipToNext()
            {
                // There is no wrap-around, so on the last item this does nothing; onSkipToPrevious
                // likewise does nothing on the first.
                if(mIndex + 1 < mQueue.size()) play(mIndex + 1);
            }

            @Override
            public void onSkipToPrevious()
            {
                if(mIndex > 0) play(mIndex - 1);
            }
        });
        mSession.setActive(true);

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        try
        {
            // A RemoteException becomes unchecked, so onCreate fails and the service does not
            // start without its notification manager.
            mNotificationManager = new MusicNotificationManager(this);
        }
        catch(RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the queue with the intent's {@link #EXTRA_QUEUE} and plays its first item
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or a missing or empty queue extra, leaves the current queue and playback
        // untouched.
        ArrayList<MediaMetadataCompat> queue = intent == null ? null : intent.getParcelableArrayListExtra(EXTRA_QUEUE);
        if(queue != null && !queue.isEmpty())
        {
            mQueue = queue;
            play(0);
        }
        // The system does not recreate the service if it is killed, so onStartCommand never has to
        // cope with a lost queue.
        return START_NOT_STICKY;
    }

    private void play(int index)
    {
        // Set first, so setState's skip actions and the art callback's check both see the new
        // item.
        mIndex = index;
        final MediaMetadataCompat item = mQueue.get(index);
        mSession.setMetadata(item);
        String art = item.getString("__LARGE_THUMBNAIL__");
        // Art is fetched only when it is not already cached; cached art needs no second
        // setMetadata.
        if(art != null && !art.isEmpty() && AlbumArtCache.getInstance().getBigImage(art) == null)
        {
            // Set again once the art is cached, so the notification is rebuilt with it
            AlbumArtCache.getInstance().fetch(art, bitmap ->
            {
                // If another item became current while the art loaded, the late art does not
                // overwrite that item's metadata.
                if(mQueue.get(mIndex) == item) mSession.setMetadata(item);
            });
        }

        // setDataSource is only allowed on an idle MediaPlayer, so a player that already played
        // must be reset first.
        mPlayer.reset();
        try
        {
            mPlayer.setDataSource(this, Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            // Returns at once; onPrepared is called later, once the stream is ready.
            mPlayer.prepareAsync();
        }
        catch(IOException e)
        {
            // On a bad source the item's notification is not started and the player stays idle.
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        // Set before preparation finishes so onPrepared knows to start; a pause or stop in between
        // leaves the prepared player silent.
        setState(PlaybackStateCompat.STATE_PLAYING);
        mNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // A stream prepared after a pause or stop stays prepared but does not start.
        if(mState == PlaybackStateCompat.STATE_PLAYING)
        {
            player.start();
            // Published again so the session's position is read from the started player.
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        // Auto-advance: the last item's completion sets STOPPED instead of wrapping to the first
        // item.
        if(mIndex + 1 < mQueue.size())
        {
            play(mIndex + 1);
        }
        else
        {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    private String getMediaId(int index)
    {
        return mQueue.get(index).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    private void setState(int state)
    {
        mState = state;
        // Play, pause and stop are always offered. With 3 items, mIndex 0 adds only next, 1 adds
        // previous and next, and 2 adds only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if(mIndex > 0) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if(mIndex + 1 < mQueue.size()) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // Position comes from the player at this moment, and playback speed is fixed at 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f).build());
    }

    public MediaSessionCompat.Token getSessionToken()
    {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification)
    {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification)
    {
        stopForeground(removeNotification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients cannot bind; the service is driven only by start intents and its media session.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // The notification is stopped while the player and session still exist; after release
        // neither can be used.
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }
}
