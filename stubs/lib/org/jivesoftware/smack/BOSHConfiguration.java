// Stands in for smack-bosh's org.jivesoftware.smack.BOSHConfiguration (not served by a registry): the
// connection settings of an XMPP-over-BOSH connection to http(s)://host:port/filePath.
package org.jivesoftware.smack;

import org.jivesoftware.smack.proxy.ProxyInfo;

public class BOSHConfiguration extends ConnectionConfiguration {

    public BOSHConfiguration(boolean https, String host, int port, String filePath, String xmppDomain) {
        super(host, port, xmppDomain);
    }

    public BOSHConfiguration(boolean https, String host, int port, String filePath, ProxyInfo proxy,
            String xmppDomain) {
        super(host, port, xmppDomain, proxy);
    }
}
