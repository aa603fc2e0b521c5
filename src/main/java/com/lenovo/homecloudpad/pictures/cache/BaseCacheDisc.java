/*
 * Maps string keys to files inside one cache directory through a pluggable name generator, and can
 * empty that directory. Subclasses inherit all of this; the loader calls get to learn which file a
 * downloaded image is written to and decoded from.
 */
package com.lenovo.homecloudpad.pictures.cache;

import java.io.File;

public abstract class BaseCacheDisc implements ICacheDisc {

    private File cacheDir;
    private IGeneratorFilename fileNameGenerator;

    public BaseCacheDisc(File cacheDir, IGeneratorFilename fileNameGenerator) {
        this.cacheDir = cacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public void put(String key, File file) {
        try {
            fileNameGenerator.GenenrateFileName(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public File get(String key) {
        // The returned File is not checked for existence; the caller decides whether to write it
        // or read it.
        String fileName = "";
        try {
            fileName = fileNameGenerator.GenenrateFileName(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new File(cacheDir, fileName);
    }

    @Override
    public void clearDiscCache() {
        // listFiles returns null when the directory is missing or unreadable. Only direct children
        // are deleted, and a failed delete is ignored.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
