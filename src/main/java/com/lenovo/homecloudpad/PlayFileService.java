package com.lenovo.homecloudpad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity beside the box's push socket on the local network and stopped with it.
 * Nothing in the app hands it work, binds it or reads from it, so it only keeps that place.
 */
public class PlayFileService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
