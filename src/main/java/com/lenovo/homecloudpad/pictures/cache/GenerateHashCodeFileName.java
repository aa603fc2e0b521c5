/*
 * Derives a cache file name from the decimal form of the key string's hash code.
 */
package com.lenovo.homecloudpad.pictures.cache;

public class GenerateHashCodeFileName implements IGeneratorFilename {
    @Override
    public String GenenrateFileName(String imageUri) {
        return String.valueOf(imageUri.hashCode());
    }
}
