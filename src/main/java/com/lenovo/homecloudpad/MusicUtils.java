package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.homecloudpad.content.MediaDataM;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds screens to MusicPlaybackService and hands it what to play. The service object is known
 * while at least one screen is bound; plays asked for before that are dropped.
 */
public class MusicUtils {
    private static final String TAG = "MusicUtils";
    private static IMusicPlaybackService sService;
    private static final Set<ServiceToken> sTokens = new HashSet<ServiceToken>();

    /** One screen's binding, given back to unbindFromService. */
    public static class ServiceToken {
        private final Context mContext;
        private final ServiceConnection mConnection;

        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    public static ServiceToken bindToService(Activity context, final ServiceConnection callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sService = IMusicPlaybackService.Stub.asInterface(service);
                callback.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sService = null;
                callback.onServiceDisconnected(name);
            }
        };
        if (!context.bindService(new Intent(context, MusicPlaybackService.class), connection,
                Context.BIND_AUTO_CREATE)) {
            return null;
        }
        ServiceToken token = new ServiceToken(context, connection);
        sTokens.add(token);
        return token;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null || !sTokens.remove(token)) {
            return;
        }
        token.mContext.unbindService(token.mConnection);
        if (sTokens.isEmpty()) {
            sService = null;
        }
    }

    /**
     * Plays list from position. The service is also started, so the music goes on after the
     * screens that bound it are gone.
     */
    public static void playAll(Context context, MediaDataM[] list, int position) {
        if (sService == null || list == null || list.length == 0) {
            Log.e(TAG, "playAll: no service or nothing to play");
            return;
        }
        context.startService(new Intent(context, MusicPlaybackService.class));
        try {
            sService.open(list, position);
        } catch (RemoteException e) {
            Log.e(TAG, "playAll", e);
        }
    }

    /** Plays the list in a random order, from position of that order. */
    public static void playShuffleAll(Context context, MediaDataM[] list, int position) {
        if (list == null) {
            return;
        }
        MediaDataM[] shuffled = list.clone();
        Collections.shuffle(Arrays.asList(shuffled));
        playAll(context, shuffled, position);
    }

    /** Plays the track at position of the current queue. */
    public static void play(Context context, int position) {
        if (sService == null) {
            return;
        }
        try {
            sService.setQueuePosition(position);
        } catch (RemoteException e) {
            Log.e(TAG, "play", e);
        }
    }

    /** Milliseconds played of the current track, 0 when there is none. */
    public static long getPosition() {
        if (sService == null) {
            return 0;
        }
        try {
            return sService.position();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /** "m:ss" under an hour, else "h:mm:ss". */
    public static String makeTimeString(Context context, long secs) {
        if (secs < 3600) {
            return context.getString(R.string.durationformatshort, secs / 60, secs % 60);
        }
        return context.getString(R.string.durationformatlong, secs / 3600, secs / 60 % 60, secs % 60);
    }
}
