// Stands in for the Android port of the Sardine WebDAV client, de.aflx.sardine (not served by a registry):
// the calls the app makes.
package de.aflx.sardine;

import de.aflx.sardine.impl.io.ConsumingInputStream;

import java.io.IOException;
import java.io.InputStream;

public interface Sardine {

    ConsumingInputStream get(String url) throws IOException;

    void put(String url, InputStream data) throws IOException;

    String lock(String url) throws IOException;

    void unlock(String url, String token) throws IOException;
}
