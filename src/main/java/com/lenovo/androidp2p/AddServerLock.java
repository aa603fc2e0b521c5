/*
 * Monitor that addServer waits on; ret carries the result back.
 */
package com.lenovo.androidp2p;

public class AddServerLock {
    public boolean ret = false;

    public AddServerLock()
    {
        
    }
}
