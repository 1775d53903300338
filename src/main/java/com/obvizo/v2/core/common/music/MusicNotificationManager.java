/*
 * Builds and keeps up the media-style playback notification for MusicService, and turns taps on
 * its buttons back into transport controls. A MediaControllerCompat bound to the service's session
 * token feeds metadata and playback state into fields. createNotification reads those fields,
 * derives the section, playlist and live flags, and builds the notification, which the controller
 * callback reposts on every change. startNotification registers the callback and this object as
 * the receiver for the button broadcasts, and puts the service in the foreground; stopNotification
 * undoes all three. When the session is destroyed, the token is fetched again so the controller
 * follows the new session.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.credicampo.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Is registered at runtime as a BroadcastReceiver for the button actions of its own notification,
 * so one object both posts the notification and handles its buttons.
 */
public class MusicNotificationManager extends BroadcastReceiver
{

    /**
     * notify, cancel and startForeground all use this id, so every update replaces the one shown
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five button PendingIntents and the content intent share this request code; they stay
     * distinct because their actions or targets differ, and FLAG_CANCEL_CURRENT replaces an
     * earlier intent with the same action.
     */
    private static final int REQUEST_CODE = 100;

    private MusicService mMusicService;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * createNotification returns null until both this and mMetadata are set, so nothing is posted
     * before the controller has delivered both.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mStopIntent;

    private final int mNotificationColor;

    /**
     * Refreshed from the metadata on every createNotification call; onReceive's stop branch reads
     * mSectionId, and startNotification compares playlistId against mPlaylistId.
     */
    private String mSectionId, mPlaylistId;
    /**
     * When true, the play/pause button sends stop instead of pause, the receiver listens for stop
     * instead of pause, and no chronometer is shown.
     */
    private boolean mIsLiveStream;

    /**
     * Gates callback registration in updateSessionToken, the teardown in stopNotification, and the
     * timestamp and ongoing settings in setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;

    /**
     * Controller callback that caches each new state or metadata and reposts a freshly built
     * notification, so the buttons and text follow the session.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback()
    {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            mPlaybackState = state;
            if(state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE)
            {
                // On stopped or none, the service leaves foreground but keeps the notification
                // (false), rebuilt below as not ongoing, so it stays visible and can be dismissed.
                mMusicService.stopForegroundForMusicService(false);
            }
            Notification notification = createNotification();
            if(notification != null)
            {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            mMetadata = metadata;
            Notification notification = createNotification();
            if(notification != null)
            {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed()
        {
            super.onSessionDestroyed();
            try
            {
                // Rebinds the controller to the service's current token; a RemoteException during
                // rebinding is dropped.
                updateSessionToken();
            }
            catch(RemoteException ignored)
            {
            }
        }
    };

    /**
     * Notification manager constructor
     * @param service {@link MusicService}
     * @throws RemoteException
     */
    public MusicNotificationManager(MusicService service) throws RemoteException
    {
        // mMusicService must be set before updateSessionToken reads the token from it;
        // mNotificationDisplayed is still false here, so the callback is not registered yet.
        mMusicService = service;
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        // setPackage limits each broadcast to this app's own package.
        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.example.musicapp.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.example.musicapp.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.example.musicapp.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.example.musicapp.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.example.musicapp.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notification the app still has posted, so a new manager starts with none
        // shown.
        mNotificationManager.cancelAll();
    }

    /**
     * Starts notification with provided metadata and data
     * @param sectionId {@link String}
     * @param playlistId {@link  String}
     */
    public void startNotification(String sectionId, String playlistId)
    {
        // A per-section setting can turn the player notification off; then nothing is built,
        // registered or shown.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) return;

        // Reads state straight from the controller because the callback that would normally fill
        // these fields may not be registered yet.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // mPlaylistId already holds the value that createNotification just read from the current
        // metadata, so this compares against the refreshed id. The callback and receiver are
        // registered only when nothing is shown yet or the playlist id differs; a shown
        // one's receiver is unregistered first, so each button is delivered once.
        if(!mNotificationDisplayed || !playlistId.equals(mPlaylistId))
        {
            if(notification != null)
            {
                mController.registerCallback(mCb);
                if(mNotificationDisplayed) mMusicService.unregisterReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.example.musicapp.next");
                // Only one of stop and pause is added, chosen by the live flag of the notification
                // just built, so the action listened for matches the button that notification
                // shows.
                filter.addAction(mIsLiveStream ? "com.example.musicapp.stop" : "com.example.musicapp.pause");
                filter.addAction("com.example.musicapp.play");
                filter.addAction("com.example.musicapp.prev");
                mMusicService.registerReceiver(this, filter);
            }
        }

        // startForeground runs on every call that builds a notification, even when one is already
        // shown, which also refreshes its content.
        if(notification != null)
        {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Stops notification
     */
    public void stopNotification()
    {
        // Once the flag is cleared, a second call does nothing.
        if(mNotificationDisplayed)
        {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // true removes the notification when leaving the foreground, unlike the stopped-state
            // path in the callback, which keeps it.
            mMusicService.stopForegroundForMusicService(true);
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered, for example after setStarted(true) without a successful
            // startNotification; the catch keeps stopNotification from failing then.
            try
            {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            }
            catch(IllegalArgumentException ignored)
            {
            }
        }
    }

    /**
     * Sets the flag directly, without showing anything or registering; this changes what
     * updateSessionToken and stopNotification later do.
     */
    public void setStarted(boolean started)
    {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getAction();
        if(action == null)
        {
            return;
        }

        switch(action)
        {
            case "com.example.musicapp.pause":
                mTransportControls.pause();
                break;
            case "com.example.musicapp.play":
                // Play starts again from the media id of the cached metadata rather than calling a
                // plain resume.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.example.musicapp.stop":
                // For a live section, a per-section setting chooses between the session's custom
                // ACTION_RESET action and a plain stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                }
                else
                {
                    mTransportControls.stop();
                }
                break;
            case "com.example.musicapp.next":
                mTransportControls.skipToNext();
                break;
            case "com.example.musicapp.prev":
                mTransportControls.skipToPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * Updates session token
     * @throws RemoteException
     */
    private void updateSessionToken() throws RemoteException
    {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The controller is rebuilt only when the token changes: null to a token, a token to a
        // different one, or a token to null. The same token twice leaves everything as it is.
        if((mSessionToken == null && freshToken != null) || (mSessionToken != null && !mSessionToken.equals(freshToken)))
        {
            if(mController != null)
            {
                mController.unregisterCallback(mCb);
            }

            mSessionToken = freshToken;
            // With a null fresh token, the old callback is unregistered and no new controller is
            // made.
            if(mSessionToken != null)
            {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is registered again only while shown; otherwise startNotification
                // registers it later.
                if(mNotificationDisplayed)
                {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Creates content intent for notification when pressed on
     * @param description {@link android.support.v4.media.MediaDescriptionCompat}
     * @return {@link PendingIntent}
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description)
    {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top instead of stacking a new
        // one.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Creates internal deeplink for notification
     * @param description {@link android.support.v4.media.MediaDescriptionCompat}
     * @return final URL composed of deeplink, section id and item id
     */
    private String createInternalLink(MediaDescriptionCompat description)
    {
        // The description's media id serves as the section id, and the item id comes from a custom
        // metadata key; both must be non-empty for a link to be built.
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        String finalPath = "";
        if(!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemId))
        {
            // For example, section "12" and item "34" give the custom scheme followed by
            // "#!section=12&item=34"; otherwise the path stays empty.
            finalPath = String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
        }
        return finalPath;
    }

    /**
     * Creates and fills media notification with proper data
     * @return {@link Notification}
     */
    private Notification createNotification()
    {
        if(mMetadata == null || mPlaybackState == null)
        {
            return null;
        }

        // These fields are updated as a side effect of each build; startNotification and onReceive
        // rely on them.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" for the settings lookup.
        mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");
        // Only element 0 is ever written, so the compact view shows just the play/pause button.
        // For example, with previous allowed: previous is at 0, play/pause at 1 and next at 2, and
        // the compact view shows index 1.
        int[] actionIndexes = {0};

        int playPauseActionIndex = 0;
        MediaDescriptionCompat description = mMetadata.getDescription();
        int numActions = 0;
        String largeThumbnail = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap largeIcon;
        // Large icon: cached album art for the thumbnail; the audio-track drawable when the cache
        // has none; the app icon when there is no thumbnail key.
        if(largeThumbnail != null && !largeThumbnail.isEmpty())
        {
            largeIcon = AlbumArtCache.getInstance().getBigImage(largeThumbnail);
            if(largeIcon == null)
            {
                largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        }
        else
        {
            largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Previous and next buttons appear only when the state's actions bitmask allows them, and
        // the presence of previous shifts the play/pause index from 0 to 1.
        if((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
        {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseActionIndex = 1;
        }

        addPlayPauseAction(notificationBuilder);
        actionIndexes[numActions++] = playPauseActionIndex;
        if((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
        {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        MediaStyle style = new MediaStyle();
        style.setShowActionsInCompactView(actionIndexes[actionIndexes.length - 1]);
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button sends a media-button STOP key event instead of one of this receiver's
        // own actions.
        style.setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(style);
        notificationBuilder.setColor(mNotificationColor);

        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setContentIntent(createContentIntent(description));

        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());
        notificationBuilder.setLargeIcon(largeIcon);
        // This chronometer setting can be overridden in setNotificationPlaybackState, which turns
        // it off for any state other than playing.
        if(!mIsLiveStream)
        {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    /**
     * Creates the media button intent sent when the notification's cancel button is pressed
     * @return {@link PendingIntent}
     */
    private PendingIntent createActionIntent()
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // Request code 0 and no flags, unlike the button intents, which use REQUEST_CODE and
        // FLAG_CANCEL_CURRENT.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * Adds play or pause button based on current status
     * @param builder {@link NotificationCompat.Builder}
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder)
    {
        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING shows the pause or stop button; every other state, buffering
        // included, shows play. A live stream keeps the pause label even with the stop icon.
        if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING)
        {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        }
        else
        {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Check and set correct playback state for current stream
     * @param builder {@link NotificationCompat.Builder}
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder)
    {
        // On the first startNotification call the flag is still false here, so that notification
        // leaves the foreground, keeps its notification and gets no timestamp or ongoing setting;
        // later callback updates add them.
        if(mPlaybackState == null || !mNotificationDisplayed)
        {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0)
        {
            // The start time is backdated by the position, so the chronometer shows elapsed time;
            // with a position of 30000 ms, when is now minus 30 s and the display starts at 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if(!mIsLiveStream)
            {
                builder.setUsesChronometer(true);
            }
        }
        else
        {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }
        // Ongoing only while playing, so a paused or stopped notification can be swiped away.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
