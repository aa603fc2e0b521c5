package com.lenovo.homecloudpad.pictures.cache;

import java.io.File;

/**
 * Disc cache keyed by image URI string. get returns the file for a key, whether or not it exists.
 */
public abstract interface ICacheDisc {
    public abstract void put(String paramString, File paramFile);

    public abstract File get(String paramString);

    public abstract void clearDiscCache();
}
