/*
 * Stand-in for the box's SOAP web service (a device; see README.md, stubs/): POST /wsc/<manager>.php[?access_id=..].
 * Dispatches on the body element's trimmed local name, whatever its namespace or manager path; its child
 * elements are the inputs. The answer is one <return> text in <name>Response; an unknown action is a
 * SOAP fault. Each manager's actions live in a file of their own, registered here by one line each.
 */
package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class Soap implements HttpHandler {
	/** One SOAP action: its inputs by name (plus "access_id" from the URL) in, the answer text out. */
	public interface Action {
		String answer(Map<String, String> in) throws Exception;
	}

	final BoxState state;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final Set<String> open = new HashSet<String>();

	Soap(BoxState state) {
		this.state = state;
		SecurityManager.register(this);
		UserManager.register(this);
		StorageManager.register(this);
		RaidManager.register(this);
		MediaManager.register(this);
		MediaLibrary.register(this);
		FileManager.register(this);
		Transfer.register(this);
	}

	/** An action for a signed-in access id (any id while the box is not set up yet); else "9999". */
	void on(String name, Action a) {
		actions.put(name, a);
	}

	/** An action that needs no access id. */
	void open(String name, Action a) {
		actions.put(name, a);
		open.add(name);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name, answer;
		Map<String, String> in = new HashMap<String, String>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = child(child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body"), null);
			name = body.getLocalName().trim();
			for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					in.put(n.getLocalName(), n.getTextContent());
				}
			}
			String query = ex.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				if (p.startsWith("access_id=") && !in.containsKey("access_id")) {
					in.put("access_id", p.substring("access_id=".length()));
				}
			}
			Action a = actions.get(name);
			if (a == null) {
				fault(ex, "no action " + name);
				return;
			}
			synchronized (state) { // requests come side by side; the box's state takes one answer at a time
				answer = open.contains(name) || !state.initialised() || state.user(in.get("access_id")) != null ? a.answer(in) : "9999";
			}
		} catch (Exception e) {
			fault(ex, e.toString());
			return;
		}
		BoxHost.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<ns1:" + name + "Response xmlns:ns1=\"urn:box\"><return>" + BoxHost.escape(answer) + "</return></ns1:"
				+ name + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	private static void fault(HttpExchange ex, String why) throws IOException {
		BoxHost.reply(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault>"
				+ "<faultcode>SOAP-ENV:Client</faultcode><faultstring>" + BoxHost.escape(why) + "</faultstring>"
				+ "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
	}

	/** JSON text of a Map (object), List (array), Number/Boolean (as is) or anything else (string). */
	static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				sb.append(sb.length() == 0 ? "[" : ",").append(json(o));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		for (char c : String.valueOf(v).toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + sb + "\"";
	}
}
