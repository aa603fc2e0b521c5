/*
 * Returns a buffered stream for an image URI, which the caller must close; nothing here caches,
 * retries or checks the content.
 */
package com.lenovo.homecloudpad.pictures.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

/**
 * Reads file: URIs from disc and every other URI through URLConnection with the given timeouts.
 */
public class ConnectionImageDownload implements ImageDownload {
    private final int connectTimeout;
    private final int readTimeout;

    public ConnectionImageDownload(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public InputStream getStream(URI imageUri) throws IOException {
        if ("file".equals(imageUri.getScheme())) {
            // new File(URI) accepts only an absolute file: URI with no authority, query or
            // fragment, and otherwise throws IllegalArgumentException.
            return new BufferedInputStream(new FileInputStream(new File(imageUri)));
        }
        URLConnection conn = imageUri.toURL().openConnection();
        // Both timeouts are in milliseconds, and 0 means wait without limit.
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return new BufferedInputStream(conn.getInputStream());
    }
}
