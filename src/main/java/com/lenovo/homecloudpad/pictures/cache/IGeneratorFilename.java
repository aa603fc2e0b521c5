/*
 * Declares how a cache key is turned into a file name within the cache directory.
 */
package com.lenovo.homecloudpad.pictures.cache;

public abstract interface IGeneratorFilename {
    public abstract String GenenrateFileName(String key);
}
