/*
 * Declares the disk cache contract: store under a key, look up a file by key, and clear
 * everything.
 */
package com.lenovo.homecloudpad.pictures.cache;

import java.io.File;

public abstract interface ICacheDisc {
    public abstract void put(String key, File file);

    public abstract File get(String key);

    public abstract void clearDiscCache();
}
