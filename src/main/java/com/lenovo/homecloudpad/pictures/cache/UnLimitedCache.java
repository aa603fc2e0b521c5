/*
 * Disk cache with no size limit of its own; it takes all behavior unchanged from BaseCacheDisc.
 */
package com.lenovo.homecloudpad.pictures.cache;

import java.io.File;

public class UnLimitedCache extends BaseCacheDisc {

    public UnLimitedCache(File cacheDir, IGeneratorFilename fileNameGenerator) {
        super(cacheDir, fileNameGenerator);
    }

}
