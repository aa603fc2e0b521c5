/*
 * Parses XML from a stream or a string into a DOM Document and keeps the result in doc.
 * getElementsByTagName and getFirstNodeByTagName read whichever document was parsed last, so a
 * parse must come first. Instance returns one lazily created shared parser. A failed parse returns
 * null and clears doc.
 */
package com.lenovo.homecloudpad.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLParser
{
	private static final String Tag = "CM_XMLBuilder";
	private static final boolean DEBUG = false;
	private static XMLParser self_;

	private InputStream stream;
	private Document doc;
	
	@Override
	protected void finalize() throws Throwable
	{
		stream = null;
		doc = null;
		
		super.finalize();
	}

	public XMLParser()
	{
		initBasic();
	}
	
	private boolean initBasic()
	{			
		stream = null;
		doc = null;
		self_ = null;
		return true;
	}

	public boolean destroy()
	{
		return true;
	}
	
	public Document parser( InputStream xml) {
		return loadXmlStream(xml);
	}
	
	public Document parser(String xml) {
		return loadXmlString(xml);
	}

	public static XMLParser Instance()
	{
		if (self_ == null) {
			self_ = new XMLParser();
		}
		return self_;
	}
	
	/**
	 * Creates a fresh DocumentBuilder on each call and stores both the stream and the result in
	 * fields.
	 */
	private Document loadXmlStream( InputStream stream)
	{
		this.stream = stream;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = builder.parse(this.stream);
		} catch (Exception e) {
			// Any setup or parse failure leaves doc null, so later tag lookups find no document.
			doc = null;
		}
		return doc;
	}
	
	private Document loadXmlString(String str)
	{
		 Document result = null;
		try {
			// The string is encoded as UTF-8 bytes; a failure here yields null.
			result = loadXmlStream(new ByteArrayInputStream(str.getBytes("utf-8")));
		}catch (Exception e) {
			
		}
		return result;
	}
	
	public NodeList getElementsByTagName( String tagName ) {
		return this.doc.getElementsByTagName(tagName);
	}
	
	public Node getFirstNodeByTagName( String tagName ) {
		NodeList nodeList = this.getElementsByTagName(tagName);
		if ( nodeList != null ) {
			// item(0) gives null when no element has the tag.
			return nodeList.item(0);
		}
		return null;
	}

	public static String getAttribValue(Node stat, String str) {
		// getAttributes returns null for nodes that are not elements; a missing attribute also
		// yields null.
		NamedNodeMap nodeList = stat.getAttributes();
		if (nodeList != null) {
			Node node = nodeList.getNamedItem(str);
			if (node != null) {
				return node.getNodeValue();
			}
		}
		return null;
	}

	
	
}
