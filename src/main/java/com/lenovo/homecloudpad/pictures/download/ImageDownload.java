package com.lenovo.homecloudpad.pictures.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Opens the bytes of an image. LoadDisplayTask reads the remote image through it and then decodes
 * the cached copy through it again, so both http(s): and file: URIs must work.
 */
public interface ImageDownload {
    public abstract InputStream getStream(URI imageUri) throws IOException;
}
