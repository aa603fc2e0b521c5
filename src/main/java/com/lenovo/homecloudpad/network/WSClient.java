/*
 * Holds the device address, ports and protocol flag in static fields, writes them through to
 * HomeCloudPreferences and reads them back from it when empty. sendRequest sends SOAP 1.1
 * requests. Its method id picks the method name, the timeout and whether an access id is appended,
 * and its component fills the %1$s slot in the path and the namespace. The SSL flag chooses HTTPS
 * with process-wide defaults from allowAllSSL or the stored HTTP URL. setPort must run after the
 * address is known, because it builds getIp() into the URL it saves.
 */
package com.lenovo.homecloudpad.network;

import android.text.TextUtils;

import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

public class WSClient {

    /**
     * Protocol flag: only "0001" selects HTTPS in sendRequest, and setIp resets it to "0000"
     * whenever the address changes.
     */
    private static String SSL = "0000";
    private static String IP = "";
    /**
     * Format pattern whose %1$s is the component; with component "x" it becomes "/wsc/x.php?",
     * ready for query parameters.
     */
    private static String PATH = "/wsc/%1$s.php?";
    private static String URL = "";
    private static String NAMESPACE = "http://vendor.example/hcc/%1$s";
    private static int HTTPS_PORT = 0;
    private static int PORT = 0;
    private static int TWONKY_PORT = 0;
    private static int timeout = 60000;

    public static void setIp(String ip) {
        IP = ip;
        SSL = "0000";
        HomeCloudPreferences.setIp(IP);
        HomeCloudPreferences.save();
    }

    public static String getIp() {
        if (TextUtils.isEmpty(IP)) {
            IP = HomeCloudPreferences.getIp();
        }
        return IP;
    }

    public static void setSSL(String ssl) {
        SSL = ssl;
    }

    public static String getSSL() {
        return SSL;
    }

    public static void setPort(int port) {
        PORT = port;
        if (PORT == 80) {
            URL = "http://" + getIp() + PATH;
        } else {
            URL = "http://" + getIp() + ":" + PORT + PATH;
        }
        HomeCloudPreferences.setPort(PORT);
        HomeCloudPreferences.setUrl(URL);
        HomeCloudPreferences.save();
    }

    public static int getPort() {
        // Zero means unset, so the saved port is loaded and cached; the two port getters below
        // follow the same pattern.
        if (PORT == 0) {
            PORT = HomeCloudPreferences.getPort();
        }
        return PORT;
    }

    public static void setHttpsPort(int port) {
        HTTPS_PORT = port;
        HomeCloudPreferences.setHttpsPort(HTTPS_PORT);
        HomeCloudPreferences.save();
    }

    public static int getHttpsPort() {
        if (HTTPS_PORT == 0) {
            HTTPS_PORT = HomeCloudPreferences.getHttpsPort();
        }
        return HTTPS_PORT;
    }

    public static void setTwonkyPort(int port) {
        TWONKY_PORT = port;
        HomeCloudPreferences.setTwonkyPort(TWONKY_PORT);
        HomeCloudPreferences.save();
    }

    public static int getTwonkyPort() {
        if (TWONKY_PORT == 0) {
            TWONKY_PORT = HomeCloudPreferences.getTwonkyPort();
        }
        return TWONKY_PORT;
    }

    public static String getUrl(int methodId) {
        // these methods are called without an access id
        if (0 == methodId ||
                46 == methodId ||
                53 == methodId ||
                47 == methodId) {
            URL = HomeCloudPreferences.getUrl();
            return URL;
        }
        URL = HomeCloudPreferences.getUrl();
        return URL + "access_id=" + HomeCloudData.getAccessId();
    }

    private static void setTimeoutTime(int methodId) {
        // Ids 35 and 84 wait 200 seconds, id 78 waits 120 seconds and all other ids wait the
        // default 60 seconds.
        if ((35 == methodId) || (84 == methodId)) {
            timeout = 200000;
        } else if (78 == methodId) {
            timeout = 120000;
        } else {
            timeout = 60000;
        }
    }

    public static String sendRequest(int methodId, String component, SoapObject input) {
        // The transport call is tried at most three times; the first response is returned, and
        // null is returned after the third exception.
        int count = 3;
        String METHOD = HttpMethod.getMethod(methodId);
        NLog.e("WSClient", METHOD);
        setTimeoutTime(methodId);
        String SOAP_ACTION = String.format(NAMESPACE, component);
        // The URL is formatted only after getUrl appends the access id, so the component replaces
        // the %1$s left in the stored URL.
        final String url = String.format(getUrl(methodId), component);
        SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        env.bodyOut = input;
        env.dotNet = true;
        String SOAP_ACTION1 = SOAP_ACTION + METHOD;
        String result = null;

        if (SSL.equals("0001")) {
            // The HTTPS endpoint is built from the address, the HTTPS_PORT field and PATH with the
            // access id appended, not from the stored HTTP URL.
            HttpsTransportSE Inventec = new HttpsTransportSE(
                    getIp(), HTTPS_PORT, String.format(PATH, component) + "access_id=" + HomeCloudData.getAccessId(), timeout);

            // Sets the process-wide HttpsURLConnection defaults before any attempt is made.
            FakeX509TrustManager.allowAllSSL();
            while (count > 0) {
                try {
                    Inventec.call(SOAP_ACTION1, env);
                    result = env.getResponse().toString();
                    if (methodId != 50) {
                        NLog.e("WSClient", result);
                    }
                    return result;

                } catch (Exception e) {
                    NLog.e("hcdebug", "WSClient:  " + e);
                    count--;
                    if (count == 0) {
                        return null;
                    }
                }
            }

        } else {
            HttpTransportSE Inventec = new HttpTransportSE(url, timeout);
            while (count > 0) {
                try {
                    Inventec.call(SOAP_ACTION1, env);
                    result = env.getResponse().toString();
                    if (methodId != 50) {
                        NLog.e("WSClient", result);
                    }
                    return result;
                } catch (Exception e) {
                    NLog.e("hcdebug", "WSClient:  " + e);
                    count--;
                    if (count == 0) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Trust manager that allowAllSSL places in its TLS context; one shared instance is kept in
     * trustManagers and reused.
     */
    public static class FakeX509TrustManager implements X509TrustManager {

        private static TrustManager[] trustManagers;
        private static final X509Certificate[] _AcceptedIssuers = new
                X509Certificate[]{};

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        public boolean isClientTrusted(X509Certificate[] chain) {
            return (true);
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            return (true);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return (_AcceptedIssuers);
        }

        public static void allowAllSSL() {
            //设置当前的 host name 验证
            HostnameVerifier x = new HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession arg1) {
                    boolean result = false;
                    // Accepts a host name only when it equals the current device address from
                    // getIp(), so the check fails for any other host name.
                    if (host != null && host.equals(getIp())) {
                        result = true;
                        NLog.e("WSClient", "true");
                    } else {
                        NLog.e("WSClient", "false");
                    }
                    return result;
                }
            };
            // The verifier and, below, the socket factory are static defaults, so they apply to
            // every HttpsURLConnection opened later in the process, not only to sendRequest.
            HttpsURLConnection.setDefaultHostnameVerifier(x);

            if (trustManagers == null) {
                trustManagers = new TrustManager[]{new FakeX509TrustManager()};
            }
            SSLContext context = null;
            try {
                context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
    }

}
