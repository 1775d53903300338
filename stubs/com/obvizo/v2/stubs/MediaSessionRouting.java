/*
 * Stand-in for Android's media-session service, which Robolectric lacks: a MediaSession's metadata
 * reaches the MediaControllers of its token, and their TransportControls reach the
 * session's callback. Registered as shadows in src/test/resources/robolectric.properties.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@Implements(MediaSession.class)
public class MediaSessionRouting extends ShadowMediaSession
{
    private static final List<MediaSessionRouting> sSessions = new ArrayList<>();
    private static final List<Controller> sControllers = new ArrayList<>();

    @RealObject
    private MediaSession mSession;
    private MediaMetadata mMetadata;

    /** A session is routed from its first metadata on. */
    @Implementation
    protected void setMetadata(MediaMetadata metadata)
    {
        // A session joins routing only on its first setMetadata, so before that its controllers
        // get null metadata and their transport calls are dropped. On Android, a session is routed
        // from creation.
        if(!sSessions.contains(this)) sSessions.add(this);
        mMetadata = metadata;
        toControllers(callback -> callback.onMetadataChanged(metadata));
    }

    /** Posts the call to each callback of this session's controllers, as the system service does. */
    private void toControllers(Consumer<MediaController.Callback> call)
    {
        for(Controller controller : sControllers)
        {
            if(controller.mToken != mSession.getSessionToken()) continue;
            for(MediaController.Callback callback : controller.getCallbacks())
            {
                new Handler(Looper.getMainLooper()).post(() -> call.accept(callback));
            }
        }
    }

    private static MediaSessionRouting find(MediaSession.Token token)
    {
        for(MediaSessionRouting session : sSessions)
        {
            if(session.mSession.getSessionToken() == token) return session;
        }
        return null;
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController
    {
        private MediaSession.Token mToken;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token)
        {
            super.__constructor__(context, token);
            mToken = token;
            sControllers.add(this);
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata()
        {
            MediaSessionRouting session = find(mToken);
            return session == null ? null : session.mMetadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls
    {
        @RealObject
        private MediaController.TransportControls mControls;

        @Implementation
        protected void pause()
        {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop()
        {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext()
        {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious()
        {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras)
        {
            dispatch("dispatchPlayFromMediaId", from(String.class, mediaId), from(Bundle.class, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args)
        {
            dispatch("dispatchCustomAction", from(String.class, action), from(Bundle.class, args));
        }

        /** Calls the session's package-private dispatch method, which posts to its callback. */
        private void dispatch(String method, ClassParameter<?>... args)
        {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            MediaSessionRouting session = find(controller.getSessionToken());
            if(session == null) return;
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            // Commands reach the session directly, with this app's package, pid and uid as the
            // caller. On Android they pass through the system service, carrying the real caller's
            // identity.
            all[0] = from(RemoteUserInfo.class, new RemoteUserInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(MediaSession.class, session.mSession, method, all);
        }
    }
}
