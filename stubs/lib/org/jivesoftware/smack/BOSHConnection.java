// Stands in for smack-bosh's org.jivesoftware.smack.BOSHConnection (not served by a registry). BOSH needs an
// HTTP-bind service that nothing here offers, so this connection never connects: connect() fails, and the
// caller falls back to its direct socket connection.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class BOSHConnection extends Connection {

    public BOSHConnection(BOSHConfiguration config) {
        super(config);
    }

    @Override
    public void connect() throws XMPPException {
        throw new XMPPException("BOSH is not available: no HTTP-bind service at " + getHost() + ":" + getPort());
    }

    @Override
    public void login(String username, String password, String resource) throws XMPPException {
        throw new XMPPException("Not connected to server.");
    }

    @Override
    public void loginAnonymously() throws XMPPException {
        throw new XMPPException("Not connected to server.");
    }

    @Override
    public void sendPacket(Packet packet) {
        throw new IllegalStateException("Not connected to server.");
    }

    @Override
    public void disconnect(Presence presence) {
    }

    @Override
    public String getUser() {
        return null;
    }

    @Override
    public String getConnectionID() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }

    @Override
    public boolean isSecureConnection() {
        return false;
    }

    @Override
    public boolean isUsingCompression() {
        return false;
    }

    @Override
    public Roster getRoster() {
        return null;
    }
}
