/*
 * Keeps one XMPP session alive for an Android context. doConnect turns an XmppConfiguration into a
 * socket configuration and a BOSH configuration, then hands control to the inner
 * ReconnectAlarmReceiver, which runs each attempt on a daemon thread under mConnectLock and calls
 * tryToConnect with an attempt number. tryToConnect picks BOSH or a direct socket by that number,
 * logs in through tryToLogin once connected, and reports each result to the SFLoginCallback, so
 * registerLoginCB must be called before doConnect. A failed step schedules an AlarmManager
 * broadcast that the receiver turns into the next attempt, with quick retries first and longer
 * pauses later, and a connection error reported by Smack restarts the cycle. destroy disconnects
 * and tears down the receiver, alarm and cached connections.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;
import android.os.PowerManager;
import android.util.Log;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFLoginCallback;

import org.jivesoftware.smack.BOSHConfiguration;
import org.jivesoftware.smack.BOSHConnection;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;

public class Smackable implements ConnectionListener {
    private final LogUtils mLogWrite = LogUtils.getLogUtils();
    private static final String TAG = "Smackable1";
    /**
     * Failure codes passed to the login callback: missing socket or BOSH configuration, a failed
     * login, and a failed transport connect, in that order.
     */
    private static final int ERROR_CONFIG = 30001;
    private static final int ERROR_AUTH   = 30002;
    private static final int ERROR_CONNECT = 30003;

    /**
     * Sets how many attempts get fast retries: tryToConnect schedules the next attempt 100 ms
     * later while the attempt count is below twice this value, so attempts 1 to 3 retry quickly
     * and from the fourth on the backoff in getAttemptInterval applies.
     */
    private static final int TryThreshold = 2;

    private XmppConfiguration mConfig;
    private Context mContext;
    private BOSHConnection mBOSHConnection;
    private BOSHConfiguration mBoshConfig;
    private XMPPConnection mXMPPConnection;
    private ConnectionConfiguration mSocketConfig;
    /**
     * The live connection, pointing at whichever of mBOSHConnection or mXMPPConnection last
     * connected; it is null after disconnect, while the two cached connection objects are kept for
     * reuse.
     */
    private Connection mConnection;
    private Roster mRoster;
    private RosterListener mRosterListener;
    private ReconnectAlarmReceiver mReconnectReceiver;
    private SFLoginCallback loginCB;
    private boolean receiverIsRegister = false;
    private boolean activeFlag = false;
    private final Object mConnectLock = new Object();
    /**
     * Success codes for the login callback; CONNECTED is reported as soon as the transport
     * connects, and AUTHENED only after login succeeds.
     */
    private static final int AUTHENED = 0;
    private static final int CONNECTED = 1;

    public Smackable(Context context){
        mContext = context;
    }

    public void registerLoginCB(SFLoginCallback cb){
        loginCB = cb;
    }

    /**
     * Registers the alarm receiver once for the reconnect alarm, screen on/off and connectivity
     * broadcasts, then binds it to this instance; the null check makes repeated doConnect calls
     * harmless, and destroy clears the receiver so a later doConnect registers it again.
     */
    private void InitReceiver(){
        if (mReconnectReceiver == null) {
            mReconnectReceiver = new ReconnectAlarmReceiver();
            mContext.registerReceiver(mReconnectReceiver, new IntentFilter(ReconnectAlarmReceiver.ACTION_LUMS_RECONNECT_ALARM));
            mContext.registerReceiver(mReconnectReceiver, new IntentFilter(ReconnectAlarmReceiver.ACTION_SCREEN_OFF));
            mContext.registerReceiver(mReconnectReceiver, new IntentFilter(ReconnectAlarmReceiver.ACTION_SCREEN_ON));
            mContext.registerReceiver(mReconnectReceiver, new IntentFilter(ReconnectAlarmReceiver.ACTION_CONNECTIVITY_CHANGE));
            mReconnectReceiver.initialize(mContext,Smackable.this);
            receiverIsRegister = true;
        }
    }

    /**
     * True only when there is a live connection that is both connected and logged in; the receiver
     * uses the negation to decide whether any reconnect work is needed.
     */
    public boolean isAuthenticated(){
        if ((mConnection != null)&&(mConnection.isConnected())&&(mConnection.isAuthenticated())){
            return true;
        }
        return false;
    }

    /**
     * Builds the direct socket configuration on port 5222 with the host and domain from the
     * configuration; a null configuration yields null, which tryToConnect reports as ERROR_CONFIG.
     */
    private ConnectionConfiguration getSocketConfig(XmppConfiguration config){
        ConnectionConfiguration socketConfig = null;
        if (config != null) {
            socketConfig = new ConnectionConfiguration(config.getHost(), 5222, config.getDomain());
            socketConfig.setSASLAuthenticationEnabled(false);
            socketConfig.setCompressionEnabled(false);
            socketConfig.setDebuggerEnabled(true);
        }
        return socketConfig;
    }

    /**
     * Builds the BOSH configuration for the configured BOSH port at path /http-bind/, routing
     * through the system default HTTP proxy when both its host and port are set; unlike the socket
     * configuration it enables compression.
     */
    private BOSHConfiguration getBOSHConfig(XmppConfiguration config){
        BOSHConfiguration boshConfig = null;
        if (config != null) {
            String proHost = android.net.Proxy.getDefaultHost();
            int proPort = android.net.Proxy.getDefaultPort();
            if ((proHost != null)&&(proPort != -1)){
                Log.d(TAG,"BOSH use proxy connection: "+proHost+":"+proPort);
                ProxyInfo proxyInfo = new ProxyInfo(ProxyInfo.ProxyType.HTTP, proHost, proPort, null, null);
                boshConfig = new BOSHConfiguration(false, config.getHost(), config.getBoshPort(), "/http-bind/", proxyInfo, config.getDomain());
            } else {
                boshConfig = new BOSHConfiguration(false, config.getHost(), config.getBoshPort(), "/http-bind/", config.getDomain());
            }
            boshConfig.setSASLAuthenticationEnabled(false);
            boshConfig.setCompressionEnabled(true);
            boshConfig.setDebuggerEnabled(true);
        }
        return boshConfig;
    }

    public void doConnect(XmppConfiguration config){
        mLogWrite.printAndSave(TAG, "public void doConnect(XmppConfiguration config)");

        // Smack's Android setup and the receiver must both exist before the receiver can start an
        // attempt below.
        SmackAndroid.init(mContext);
        InitReceiver();
        // The configurations are rebuilt on every call, so changed settings take effect on the
        // next attempt even when the current session is kept.
        synchronized(this) {
            mConfig = config;
            mSocketConfig = getSocketConfig(mConfig);
            mBoshConfig = getBOSHConfig(mConfig);
        }
        // An authenticated session is left alone; the new configuration is only used once that
        // session drops and a reconnect runs.
        if(isAuthenticated()){
            mLogWrite.printAndSave(TAG, "doConnect: isAuthenticated");
            return;
        }
        synchronized (this) {
            if (mReconnectReceiver != null) {
                // Resets the receiver's attempt counter and starts an attempt on its background
                // thread.
                mReconnectReceiver.doConnect();//try to reconnect
            }
        }
    }

    /**
     * Detaches this listener before closing so the deliberate close does not feed back into the
     * reconnect callbacks; exceptions are logged and swallowed, and mConnection is cleared only
     * when the close returns normally.
     */
    public void disconnect(){
        try {
            if (mConnection != null) {
                mConnection.removeConnectionListener(this);
                mLogWrite.printAndSave(TAG, "XMPP Disconnecting");
                mConnection.disconnect();
                mConnection = null;

                mLogWrite.printAndSave(TAG, "XMPP Disconnected");
            }
        } catch (Exception e) {
            mLogWrite.printAndSave(TAG, "XMPP Disconnect Error");
            e.printStackTrace();
        }
    }

    /**
     * Runs one connection attempt on the receiver's thread while it holds mConnectLock. n selects
     * the transport by parity and count is the attempt number since the last reset; the receiver
     * passes n = (count - 1) % 6, so count 1 gives n 0 and a socket attempt, count 2 gives n 1 and
     * a BOSH attempt, and so on alternating.
     */
    private void tryToConnect(int n, int count) {
        mLogWrite.printAndSave(TAG, "n = " + n +  " count = " +count );
        // A negative n is clamped to 0, which makes this a socket attempt.
        if(n < 0){
            mLogWrite.printAndSave(TAG, "connect Must be interrupt, set to " + 0);
            n = 0;
        }
        if(isAuthenticated()){
            mLogWrite.printAndSave(TAG, "No need to call tryToConnect: isAuthenticated");
            return;
        }

        if(mSocketConfig == null || mBoshConfig == null){
            mLogWrite.printAndSave(TAG, "tryToConnect: mSocketConfig is null");
            loginCB.xmppLoginStatusCB(ERROR_CONFIG);
            return;
        }

        // Closes any previous connection first, so a connected but unauthenticated session is not
        // carried into this attempt.
        disconnect();
        String proxy = android.net.Proxy.getDefaultHost();
        // With a system proxy set, even values are bumped to odd so every attempt uses BOSH, the
        // only transport given the proxy; for example n 0 becomes 1 and n 1 stays 1.
        if (proxy != null){
            mLogWrite.printAndSave(TAG,"Android Has Proxy:"+proxy);
            if(n % 2 == 0) {
                n++;
            }
        }

        final int attempts = n;
        mLogWrite.printAndSave(TAG, "tryToConnect: attempts=" + attempts);
        // Odd attempts use BOSH, even attempts use a direct socket connection
        if (attempts % 2 != 0) {
            try {
                mLogWrite.printAndSave(TAG,"try to use BOSH connection: "+mBoshConfig.getHost()+":"+mBoshConfig.getPort());
                if (mBOSHConnection == null) {
                    mBOSHConnection = new BOSHConnection(mBoshConfig);
                }
                // The cached BOSH connection object is reused across attempts and reconnected
                // here.
                mBOSHConnection.connect();
                mConnection = mBOSHConnection;
                mLogWrite.printAndSave(TAG, "**************BOSH Connected***************");
                loginCB.xmppLoginStatusCB(CONNECTED);
            }catch (Exception e) {
                mLogWrite.printAndSave(TAG, "**************BOSH connection information is ********"+e.getMessage());
                // Smack raises this message when the connection object is still connected, so it
                // is treated as a success rather than an error.
                if("Already connected to a server.".equals(e.getMessage())){
                    mConnection = mBOSHConnection;
                    mLogWrite.printAndSave(TAG, "**************BOSH already Connected***************");
                    loginCB.xmppLoginStatusCB(CONNECTED);
                }else {
                    loginCB.xmppLoginStatusCB(ERROR_CONNECT);
                }
            }
        }else {
            try {
                mLogWrite.printAndSave(TAG,"try to use direct connection: "+mSocketConfig.getHost()+":"+mSocketConfig.getPort());
                mLogWrite.printAndSave(TAG, "XMPPConnect " + " host=" + mSocketConfig.getHost() + "   domain=" +
                        mSocketConfig.getServiceName() + "   port=" + mSocketConfig.getPort());
                // As with BOSH, the socket connection object is created once and reconnected on
                // later attempts.
                if(mXMPPConnection == null){
                    mXMPPConnection = new XMPPConnection(mSocketConfig);
                }
                mXMPPConnection.connect();
                mConnection = mXMPPConnection;
                mLogWrite.printAndSave(TAG, "**************XMPP Connected**************");
                loginCB.xmppLoginStatusCB(CONNECTED);
            }catch (Exception e) {
                mLogWrite.printAndSave(TAG, "**************XMPP connect failed!!!!!*********"+e.getMessage());
                loginCB.xmppLoginStatusCB(ERROR_CONNECT);
            }
        }

        // Only a connected transport moves on to login; removing the listener before adding it
        // keeps repeated attempts from registering this object more than once.
        if ((mConnection != null) && (mConnection.isConnected())) {
            mConnection.removeConnectionListener(this);
            mConnection.addConnectionListener(this);
            tryToLogin();
		}else{
            // Example: with TryThreshold 2, counts 1 to 3 retry after 100 ms, and from count 4 on
            // the call passes 0 so the receiver picks the backoff interval.
            if(count < TryThreshold * 2){
                mLogWrite.printAndSave(TAG, "**************FAST MODE: " + count);
                mReconnectReceiver.startAlarmService(100);
            }else{
                mReconnectReceiver.startAlarmService(0);
            }
        }
    }

    /**
     * Logs in on the current connection and reports AUTHENED or ERROR_AUTH; a missing or dropped
     * connection or a failed login schedules the next attempt with the backoff interval, and an
     * already authenticated connection skips the login call.
     */
    private void tryToLogin(){
        mLogWrite.printAndSave(TAG, "tryToLogin");
        if (mConnection == null) {
            mReconnectReceiver.startAlarmService(0);
            return;
        }
        if (!mConnection.isConnected()) {
            mReconnectReceiver.startAlarmService(0);
            return;
        }

		if (!mConnection.isAuthenticated()) {
            try {
                mLogWrite.printAndSave(TAG, "tryToLogin User:"+mConfig.getUser()+" Resource:"+mConfig.getResource());
                // The resource is escaped for XML before it is sent with the login.
                mConnection.login(mConfig.getUser(), mConfig.getPwd(), StringUtils.escapeForXML(mConfig.getResource()));
                mLogWrite.printAndSave(TAG, "**************Authen Success!**************");
                loginCB.xmppLoginStatusCB(AUTHENED);
            }catch (Exception e) {
                mLogWrite.printAndSave(TAG, "**************Authen Failed!!!!!!!**********"+e.getMessage());
                loginCB.xmppLoginStatusCB(ERROR_AUTH);
                // A rejected credential is recognised by the exception text containing
                // not-authorized, and sendNotAuthIntent is then called as well; the retry is
                // scheduled either way.
                String endmsg = e.toString();
                if((endmsg != null)&&(endmsg.contains("not-authorized"))){
                    mLogWrite.printAndSave(TAG, "**************Authen not-authorized!**************");
                    sendNotAuthIntent();
                }
                mReconnectReceiver.startAlarmService(0);
            }
        }
        if (isAuthenticated()) {
            reconnectionSuccessful();
        }
    }

    public void sendNotAuthIntent(){}

    /**
     * Returns the JID the connection reports, or null when there is no connection.
     */
    public String getUser(){
       return (mConnection==null?null:mConnection.getUser());
    }

    public Connection getConnection(){
        return mConnection;
    }

    public boolean isConnected(){
        if ((mConnection != null)&&(mConnection.isConnected())){
            return true;
        }
        return false;
    }

    public void activeReconnection(){
        activeFlag = true;
    }

    public void inactiveReconnection(){
        activeFlag = false;
    }

    @Override
    public void connectionClosed() {
    }

    /**
     * An unexpected drop restarts the reconnect cycle from attempt zero, so the fast retries apply
     * again; disconnect removes this listener first, so a deliberate close does not come here.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        mLogWrite.printAndSave(TAG, "connectionClosedOnError"+e.getMessage());
        if (mReconnectReceiver != null) {
            mLogWrite.printAndSave(TAG, "Smack connectionClosedOnError, [reconnecting...]");
            mReconnectReceiver.doConnect();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    @Override
    public void reconnectionSuccessful() {
        if(!isAuthenticated()){
            return;
        }
    }

    public void notifyConnectionStatus(String userJid){
    }

    /**
     * Runs under mConnectLock so it waits for any attempt the receiver thread is making. The
     * receiver, alarm, wake lock and cached connections are torn down only once, guarded by
     * receiverIsRegister; a second call just repeats disconnect.
     */
    public void destroy(){
        synchronized (mConnectLock) {
            disconnect();
            mLogWrite.printAndSave(TAG, "handleDestroyReceiver");
            if(receiverIsRegister) {
                receiverIsRegister = false;
                if (mReconnectReceiver != null) {
                    // One unregister call removes the receiver from all four filters it was
                    // registered with.
                    mContext.unregisterReceiver(mReconnectReceiver);
                    mReconnectReceiver.destroy();
                    mReconnectReceiver = null;
                }
                if (mRoster != null) {
                    mRoster.removeRosterListener(mRosterListener);
                }
                if (mXMPPConnection != null) {
                    if (mXMPPConnection.isConnected()) mXMPPConnection.disconnect();
                    mXMPPConnection =  null;
                }
                if (mBOSHConnection != null) {
                    mBOSHConnection.disconnect();
                    mBOSHConnection = null;
                }
            }
        }
    }

    /**
     * Drives the retry loop: it counts attempts, runs each on a single daemon thread, schedules
     * the next through an AlarmManager broadcast, and holds a partial wake lock during an attempt
     * while the screen is off.
     */
    public class ReconnectAlarmReceiver extends BroadcastReceiver {
        private static final String TAG = "Smackable";
        private static final String ACTION_LUMS_RECONNECT_ALARM = "com.lenovo.lums.print.action.LUMS_RECONNECT_ALARM";
        private static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
        private static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
        private static final String ACTION_CONNECTIVITY_CHANGE ="android.net.conn.CONNECTIVITY_CHANGE";

        private AlarmManager mAlarmManager;
        private PendingIntent mPendingIntent;
        private PowerManager mPowerManager;
        private PowerManager.WakeLock mWakeLock;
        private int mAttempts = 0;
        private Thread reconnectionThread;
        private Smackable smackable;

        private Context mContext;
        private boolean mScreenOff = false;

        /**
         * Resets the counter and prepares the wake lock and the alarm broadcast; for a null
         * context nothing is set up, and the later alarm and wake lock calls then do nothing
         * because of their null checks.
         */
        public void initialize(Context context,Smackable smack) {
            if(context != null){
                mContext = context;
                smackable = smack;
                mAttempts = 0;
                mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // Not reference counted, so a single release frees the lock however many times it
                // was acquired.
                mWakeLock.setReferenceCounted(false);

                mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(ACTION_LUMS_RECONNECT_ALARM);
                // The same PendingIntent is used to set and cancel, so at most one reconnect alarm
                // is pending at a time.
                mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        public void destroy(){
            mLogWrite.printAndSave(TAG, "destroy...");
            cancelAlarmService();
            interruptThread();
            releaseWakeLock();
            mAttempts = 0;
            smackable = null;
            mPowerManager = null;
            mWakeLock = null;
            mAlarmManager = null;
            mPendingIntent = null;
        }

        // Seconds until the next attempt: 3s normally, longer pause after every sixth attempt
        private int  getAttemptInterval(){
            // Example: attempts 5 or 7 give 3 s, 6 gives 60 s (6 / 6 = 1), 18 still gives 60 s,
            // and 24 gives 300 s because 24 / 6 = 4 exceeds 3; a non-positive count is reset to 0
            // and gives 3 s.
            int interval = 3;
            if(mAttempts <= 0){
                mAttempts = 0;
            }else {
                int times = mAttempts / 6;
                int tmp = mAttempts % 6;
                if(tmp == 0){
                    interval = times > 3?300:60;
                }
            }
            return interval;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                mLogWrite.printAndSave(TAG, "onReceive action=" + action);
                if (ACTION_SCREEN_OFF.equals(action)) {
                    mScreenOff = true;
                } else if (ACTION_SCREEN_ON.equals(action)) {
                    mScreenOff = false;
                    if (isReconnectionAllowed()) {
                        mLogWrite.printAndSave(TAG, "ACTION_SCREEN_ON and the "
                                + "connection broke, [reconnecting...]");
                        cancelAlarmService();
                        interruptThread();
                        doConnect();
                    }
                } else if (ACTION_LUMS_RECONNECT_ALARM.equals(action)) {
                    mLogWrite.printAndSave(TAG, "ACTION_LUMS_RECONNECT_ALARM [reconnecting...]");
                    tryToConnect();
                }
            }
        }

        /**
         * Reconnecting is wanted only while bound to a Smackable that is not authenticated; after
         * destroy the binding is null and this returns false.
         */
        private boolean isReconnectionAllowed() {
            boolean ret = false;
            if (smackable == null){
                mLogWrite.printAndSave(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^smackable is null");
            }else if (!smackable.isAuthenticated()) {
                ret = true;
            }
            return ret;
        }

        /**
         * A delay of 0 means use the backoff from getAttemptInterval, converted to milliseconds;
         * any other value is taken as milliseconds. RTC_WAKEUP wakes the device when the alarm
         * fires, so the wake lock is released here rather than held until then.
         */
        public void startAlarmService(long delay) {
            if(delay == 0){
                delay = getAttemptInterval() * 1000;
            }
            mLogWrite.printAndSave(TAG, "startAlarmService delay=" + delay);
            cancelAlarmService();
            if (mAlarmManager != null) {
                mLogWrite.printAndSave(TAG, "mAlarmManager.set delay=" + delay);
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + delay, mPendingIntent);
            }
            releaseWakeLock();
        }

        public void cancelAlarmService() {
            if (mAlarmManager != null) {
                mAlarmManager.cancel(mPendingIntent);
            }
        }

        private void acquireWakeLock() {
            if(mWakeLock != null) {
                // Only taken while the screen is off, as recorded by onReceive.
                if(mScreenOff){
                    mWakeLock.acquire();
                }
            }
        }

        private void releaseWakeLock() {
            if(mWakeLock != null) {
                mWakeLock.release();
            }
        }

        /**
         * Clearing the reference lets tryToConnect start a new thread at once even if the
         * interrupted one is still finishing; the new thread then waits on mConnectLock until the
         * old attempt returns.
         */
        public void interruptThread() {
            if (reconnectionThread != null && reconnectionThread.isAlive()) {
                mLogWrite.printAndSave(TAG, "interruptThread...");
                reconnectionThread.interrupt();
                reconnectionThread = null;
            }
        }

        /**
         * Starts a fresh cycle: resetting the counter brings back the fast retries and the
         * socket-first order.
         */
        public void doConnect() {
            mAttempts = 0;
            tryToConnect();
        }

        /**
         * Allows one attempt thread at a time, dropping calls made while one is alive. The counter
         * is raised here on the calling thread before the attempt runs, so the first attempt after
         * a reset is number 1.
         */
        private void tryToConnect() {
            mLogWrite.printAndSave(TAG, "tryToConnect...");
            if (!isReconnectionAllowed()) {
                cancelAlarmService();
                return;
            }

            if (reconnectionThread != null && reconnectionThread.isAlive()) {
                return;
            }

            mAttempts++;
            reconnectionThread = new Thread() {
                @Override
                public void run() {
                    acquireWakeLock();
                    try {
                        synchronized (mConnectLock) {
                            // Checked again inside the lock because the session may have been
                            // authenticated, or destroy may have unbound the receiver, while this
                            // thread waited.
                            if (isReconnectionAllowed()) {
                                mLogWrite.printAndSave(TAG, "tryToConnect mAttempts=" + mAttempts);
                                smackable.tryToConnect((mAttempts - 1) % 6,mAttempts);
                            }
                        }
                    } catch (Exception e) {
                        mLogWrite.printAndSave(TAG, "tryToConnect Failed..." + e.getMessage());
                    } finally {
                        // Released in finally so a failed attempt does not keep the device awake.
                        releaseWakeLock();
                    }
                }
            };
            reconnectionThread.setName("Lums Reconnection Manager");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }
}
