package com.lenovo.homecloudpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.homecloudpad.content.MediaDataM;

/**
 * The music service as its bound callers see it. The service runs in the app's own process, so
 * the binder handed to onServiceConnected is the service's Stub itself.
 */
public interface IMusicPlaybackService {

    /** True from play until pause or the end of the queue, also while a track is still loading. */
    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    /** URL of the current track, null while the queue is empty. */
    String getPath() throws RemoteException;

    String getTrackName() throws RemoteException;

    /** Makes list the queue and plays it from position. */
    void open(MediaDataM[] list, int position) throws RemoteException;

    /** Plays the track at position in the queue. */
    void setQueuePosition(int position) throws RemoteException;

    MediaDataM[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    /** Milliseconds played of the current track. */
    long position() throws RemoteException;

    long duration() throws RemoteException;

    void seek(long position) throws RemoteException;

    abstract class Stub extends Binder implements IMusicPlaybackService {
        public static IMusicPlaybackService asInterface(IBinder service) {
            return (IMusicPlaybackService) service;
        }
    }
}
