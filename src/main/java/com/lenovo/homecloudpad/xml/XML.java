/*
 * Parses XML with SAX into a Doc that maps each element's path key to the elements found at that
 * path, in the order they close. readXML creates a fresh Doc in mDoc and runs the reader set up in
 * the constructor. DataHandler, being an inner class, writes into that mDoc and keeps parent
 * elements on a stack. Keys are upper-cased local names joined by dots, with [n] after an ancestor
 * that was the nth repeat (counting from zero) at its path. Attribute names are upper-cased too,
 * so name lookups ignore case.
 */
package com.lenovo.homecloudpad.xml;

import com.lenovo.homecloudpad.NLog;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XML
{
	private XMLReader mXMLReader = null;
	/**
	 * DataHandler writes into this object, so readXML must assign it before parsing.
	 */
	private Doc mDoc = null;
	
	/**
	 * 
	 * 一个element实际上对应于xml中的一个节点体，请参考下面的代码描述：
	 * 
	 * <element attributeName="attributeValue"> value </element>
	 *
	 */
	public class Doc
	{
		//成员变量
		//哈希表
		private HashMap<String, ArrayList<Element>> mHashMap = null;
		
		//成员函数
		//构造函数
		public Doc()
		{
			mHashMap = new HashMap<String, ArrayList<Element>>();
		}
		
		public HashMap<String, ArrayList<Element>> getHashMap()
		{
			return mHashMap;
		}
		
		//内部类Element
		public class Element
		{
			private final String mTag = "XMLElement";
			
			//成员变量
			private String mName = null;
			/**
			 * Stays null for a tag without attributes; keys are upper-cased.
			 */
			private HashMap<String, String> mAttributes = null;
			/**
			 * Stays null when the element has no text; otherwise holds all of its text chunks
			 * joined.
			 */
			private String mValue = null;
			/**
			 * Full path key such as A.B or A.B[1].C, without this element's own index.
			 */
			private String mExtendKey = null;
			/**
			 * Number of same-key elements that had already ended when this one started.
			 */
			private int mIndex = 0;
			
			//成员函数
			//构造函数
			public Element()
			{
				mName = null;
				mAttributes = null;
				mValue = null;
				mExtendKey = null;
				mIndex = 0;
			}
			
			private void setName(String name)
			{
				mName = name;
			}
			
			public String getName()
			{
				return mName;
			}
			
			private void setAttributes(HashMap<String, String> attributes)
			{
				mAttributes = attributes;
			}
			
			private HashMap<String, String> getAttributes() {
				return mAttributes;
			}
			
			public String getAttribute(String attributeName)
			{
				String value = null;
				if (attributeName != null && mAttributes != null)
				{					
					// Upper-casing matches how startElement stored the names.
					value = mAttributes.get(attributeName.toUpperCase());
				}
				
				return value;
			}
			
			private void setValue(String value)
			{
				// SAX may deliver one text run in several characters() calls, so chunks are
				// appended. Text between child elements also lands here, because the parent is
				// current again after each child ends.
				if (mValue == null)
				{
					mValue = "";
				}
				mValue += value;
			}
			
			public String getValue()
			{
				return mValue;
			}
			
			private void setExtendKey(String extendKey)
			{
				mExtendKey = extendKey;
			}
			
			private String getExtendKey()
			{
				return mExtendKey;
			}
			
			/**
			 * @param index 索引，整数，当index为0时，表示该element为某一层级下第一个同名element；当index > 0时，表示该element之前已存在index个同级同名element
			 */
			private void setIndex(int index)
			{
				mIndex = index;
			}
			
			private int getIndex()
			{
				return mIndex;
			}
			
			/**
			 * Builds a child key under this element: for the second B under A (index 1), get("c")
			 * looks up A.B[1].C. Returns null when nothing was stored under that key.
			 */
			public ArrayList<Element> get(String nodeExtendKey)
			{
				ArrayList<Element> elemArr = null;
				
				String key = mExtendKey;
				if (mIndex > 0)
				{
					key += "[" + String.valueOf(mIndex) + "]";
				}
				key += ".";
				key += nodeExtendKey.toUpperCase();
				
				elemArr = mHashMap.get(key);
				
				return elemArr;
			}
			
			public void debugInfo()
			{
				NLog.i(mTag, "-----------------------------------------------------");
				NLog.i(mTag, "Element name: " + (mName == null ? "[null]" : mName));
				NLog.i(mTag, "Element attributes list: ");
				if (mAttributes == null)
				{
					NLog.i(mTag, "    [null]");
				}
				else
				{
					Iterator<String> temp = mAttributes.keySet().iterator();
					while (temp.hasNext())
					{
						String attributeName = temp.next();
						String attributeValue = mAttributes.get(attributeName);
						attributeValue = attributeValue == null ? "[null]" : attributeValue; 
						NLog.i(mTag, "    " + attributeName + ": " + attributeValue); 
					}
				}				
				NLog.i(mTag, "Element value: " + (mValue == null ? "[null]" : mValue));
				NLog.i(mTag, "Element extendKey: " + (mExtendKey == null ? "[null]" : mExtendKey));
				NLog.i(mTag, "Element index: " + String.valueOf(mIndex));
				NLog.i(mTag, "-----------------------------------------------------");
			}
		}
		
		private Element newElement()
		{
			return new Element();
		}
		
		public ArrayList<Element> get(String key)
		{
			// Upper-cases the whole key, so get("a.b") finds A.B; [n] parts are unaffected.
			return mHashMap.get(key.toUpperCase());
		}	
	}
	
	private class DataHandler extends DefaultHandler
	{
		private final String mTag = "XMLDataHandler";
		/**
		 * Ancestors of mCurrentElement: one is pushed on each nested start and popped on each end.
		 */
		private Stack<Doc.Element> mElements = null;
		private Doc.Element mCurrentElement = null;
		
		@Override
		protected void finalize() throws Throwable
		{
			mElements = null;
			mCurrentElement = null;
			
			super.finalize();
		}
		
		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
			
			NLog.v(mTag, "Document start.");
			
			// Reset per document because one handler serves every readXML call.
			mElements = new Stack<Doc.Element>();
			mCurrentElement = null;
		}
		
		@Override
		public void endDocument() throws SAXException
		{
			super.endDocument();
			mElements = null;
			mCurrentElement = null;
			
			NLog.v(mTag, "Document end.");
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException 
		{
			String extendKey = "";
			if (mCurrentElement != null)
			{
				extendKey = mCurrentElement.getExtendKey();
				// A parent that is the first at its path adds only "."; a repeat adds [n]. as
				// well.
				if (mCurrentElement.getIndex() == 0)
				{
					extendKey += ".";
				}
				else
				{
					extendKey += "[" + String.valueOf(mCurrentElement.getIndex()) + "]" + ".";
				}
				
				mElements.push(mCurrentElement);
			}
			
			mCurrentElement = mDoc.newElement();
			mCurrentElement.setName(localName);
			
			extendKey += localName.toUpperCase();
			mCurrentElement.setExtendKey(extendKey);
			
			// Only elements that have already ended are in the map, so the size counts earlier
			// siblings, e.g. the second B under A sees a list of size 1 and gets index 1.
			ArrayList<Doc.Element> elementList = mDoc.getHashMap().get(mCurrentElement.getExtendKey());
			if (elementList != null)
			{
				mCurrentElement.setIndex(elementList.size());
			}
			
			for (int i = 0; i < attributes.getLength(); i++)
			{
				// The map is created at the first attribute, which leaves mAttributes null for
				// tags without attributes.
				if (i == 0)
				{
					mCurrentElement.setAttributes(new HashMap<String, String>());					
				}
				
				mCurrentElement.getAttributes().put(attributes.getLocalName(i).toUpperCase(), attributes.getValue(i));
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException
		{
			String extendKey = mCurrentElement.getExtendKey();
			
			// The first element at a key starts a new list; later ones append to the list their
			// index was taken from.
			if (mCurrentElement.getIndex() == 0)
			{				
				ArrayList<Doc.Element> elementList = new ArrayList<Doc.Element>();
				elementList.add(mCurrentElement);
				mDoc.getHashMap().put(extendKey, elementList);
			}
			else
			{
				ArrayList<Doc.Element> elementList = mDoc.getHashMap().get(extendKey);		
				elementList.add(mCurrentElement);
			}
			
			// After the root ends the stack is empty, so the root stays current until endDocument
			// clears it.
			if (!mElements.isEmpty())
			{
				mCurrentElement = mElements.pop();
			}		
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			mCurrentElement.setValue(String.valueOf(ch, start, length));
		}	
		
		//不加载外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			// Any external entity is replaced with empty content.
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void error(SAXParseException e) throws SAXException
		{
			// DefaultHandler.error does nothing, so a recoverable error is only printed and
			// parsing goes on.
			super.error(e);
			
			e.printStackTrace();
		}
		
	
	}
	
	public XML()
	{		
		DataHandler dataHandler = new DataHandler();
		try
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which startElement uses for
			// names and keys.
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			mXMLReader = saxParser.getXMLReader();		
			// The one handler serves the DTD, content, entity and error roles.
			mXMLReader.setDTDHandler(dataHandler);
			mXMLReader.setContentHandler(dataHandler);
			mXMLReader.setEntityResolver(dataHandler);
			mXMLReader.setErrorHandler(dataHandler);
		}
		catch (Exception e)
		{
			// If setup fails, mXMLReader stays null.
			e.printStackTrace();
		}
	}
		
	public Doc readXML(InputStream inputStream)
	{
		// Each call gets a new Doc; a Doc returned earlier keeps its contents.
		mDoc = new Doc();
		try
		{
			InputSource inputSource = new InputSource(inputStream);
			inputSource.setEncoding("UTF-8");
			mXMLReader.parse(inputSource);
		}
		catch (Exception e)
		{
			// Any failure, including a null reader, is printed, and the Doc built up to that point
			// is returned.
			e.printStackTrace();
		}
		
		return mDoc;
	}
	
	protected void finalize() throws Throwable
	{
		mDoc = null;
		mXMLReader = null;
		
		super.finalize();
	}
}
