// Stands in for de.aflx.sardine.impl.SardineImpl (Android port of the Sardine WebDAV client, not served by a
// registry): GET, PUT, LOCK and UNLOCK with Basic credentials, on the Apache HTTP client API that Android
// and httpclient 4.5 both provide (com.github.lookfirst:sardine can't run beside Android's copy of it).
package de.aflx.sardine.impl;

import android.util.Base64;

import de.aflx.sardine.Sardine;
import de.aflx.sardine.impl.io.ConsumingInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class SardineImpl implements Sardine {

    private static final String LOCK_INFO = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:lockinfo xmlns:D=\"DAV:\">"
            + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockinfo>";

    private final String authorization;

    public SardineImpl(String username, String password) {
        authorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    public ConsumingInputStream get(String url) throws IOException {
        HttpEntity entity = execute(new HttpGet(url)).getEntity();
        if (entity == null) {
            throw new IOException("GET " + url + ": no content");
        }
        return new ConsumingInputStream(entity.getContent());
    }

    public void put(String url, InputStream data) throws IOException {
        HttpPut put = new HttpPut(url);
        put.setEntity(new InputStreamEntity(data, -1));
        consume(execute(put));
    }

    /** Takes an exclusive write lock; the token comes from the reply's Lock-Token header. */
    public String lock(String url) throws IOException {
        Method lock = new Method("LOCK", url);
        lock.setHeader("Timeout", "Infinite");
        StringEntity body = new StringEntity(LOCK_INFO, "UTF-8");
        body.setContentType("text/xml; charset=utf-8");
        lock.setEntity(body);
        HttpResponse r = execute(lock);
        consume(r);
        // Sardine reads the lock token from the lockdiscovery element in the reply body, but this
        // stub reads the header instead and strips its angle brackets.
        Header token = r.getFirstHeader("Lock-Token");
        if (token == null) {
            throw new IOException("LOCK " + url + ": no Lock-Token");
        }
        return token.getValue().trim().replaceAll("^<|>$", "");
    }

    public void unlock(String url, String token) throws IOException {
        Method unlock = new Method("UNLOCK", url);
        unlock.setHeader("Lock-Token", "<" + token + ">");
        consume(execute(unlock));
    }

    /**
     * Sardine keeps one HTTP client and throws a SardineException that carries the status code,
     * but this stub builds a new DefaultHttpClient for each request and throws a plain IOException
     * for any status outside 200 to 299.
     */
    private HttpResponse execute(HttpRequestBase request) throws IOException {
        request.setHeader("Authorization", authorization);
        HttpResponse r = new DefaultHttpClient().execute(request);
        int status = r.getStatusLine().getStatusCode();
        if (status < 200 || status > 299) {
            consume(r);
            throw new IOException(request.getMethod() + " " + request.getURI() + ": " + r.getStatusLine());
        }
        return r;
    }

    private static void consume(HttpResponse r) throws IOException {
        if (r.getEntity() != null) {
            r.getEntity().consumeContent();
        }
    }

    private static class Method extends HttpEntityEnclosingRequestBase {
        private final String name;

        Method(String name, String url) {
            this.name = name;
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return name;
        }
    }
}
