// Stands in for smack-bosh's org.jivesoftware.smack.BOSHConfiguration (not served by a registry): the
// settings of an XMPP-over-BOSH connection. Only host, port, domain and proxy are kept, as the stand-in
// BOSHConnection never connects to an HTTP-bind path.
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
