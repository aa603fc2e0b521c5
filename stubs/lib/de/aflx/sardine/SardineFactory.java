// Stands in for de.aflx.sardine.SardineFactory (Android port of the Sardine WebDAV client, not served by a
// registry): a WebDAV client for the given credentials.
package de.aflx.sardine;

import de.aflx.sardine.impl.SardineImpl;

public class SardineFactory {

    public static Sardine begin(String username, String password) {
        return new SardineImpl(username, password);
    }
}
