// Stands in for ComposableBody of the vendor's customised jbosh library, com.melmevo.jbosh (not served by a
// registry): a BOSH <body/> made of attributes and payload; one without payload is a heartbeat.
package com.melmevo.jbosh;

import java.util.Map;

public final class ComposableBody extends AbstractBody {

	private final Map<String, String> attributes;
	private final String payload;

	public ComposableBody(Map<String, String> attributes, String payload) {
		this.attributes = attributes;
		this.payload = payload;
	}

	public boolean isHeartBeat() {
		return payload.length() == 0;
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder("<body xmlns='http://jabber.org/protocol/httpbind'");
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			sb.append(' ').append(a.getKey()).append("='").append(a.getValue()).append('\'');
		}
		return sb.append('>').append(payload).append("</body>").toString();
	}
}
