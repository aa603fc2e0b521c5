// Stands in for de.aflx.sardine.impl.io.ConsumingInputStream (Android port of Sardine, not served by a
// registry): the body of a WebDAV GET; closing it releases the connection.
package de.aflx.sardine.impl.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ConsumingInputStream extends FilterInputStream {

    public ConsumingInputStream(InputStream in) {
        super(in);
    }
}
