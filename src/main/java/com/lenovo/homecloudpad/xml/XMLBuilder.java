/*
 * Accumulates XML text in one StringBuilder: callers add the declaration with addCommonHeader, add
 * fragments with append, and read the result with toString. Instance hands out one lazily created
 * shared builder, so text appended through it by any caller stays in that one buffer.
 */
package com.lenovo.homecloudpad.xml;

import com.lenovo.homecloudpad.NLog;

public class XMLBuilder
{
	private final String Tag = "XMLBuilder";
	private StringBuilder str;
	private static XMLBuilder self_;
	
	@Override
	protected void finalize() throws Throwable
	{
		str = null;

		super.finalize();
	}

	public XMLBuilder()
	{
		NLog.d(Tag, "XMLBuilder Begin");
		initBasic();
		init();
		NLog.d(Tag, "XMLBuilder End");
	}
	
	private boolean initBasic() {
		NLog.d(Tag, "initBasic Begin");
		this.str = null;
		
		self_ = null;
		
		NLog.d(Tag, "initBasic End");
		return true;
	}

	private boolean init() {
		NLog.d(Tag, "init Begin");
		// Starts with room for 2000 chars and grows as needed.
		this.str = new StringBuilder(2000);

		NLog.d(Tag, "init End");
		return true;
	}
	
	public static XMLBuilder Instance()
	{
		if (self_ == null) {
			self_ = new XMLBuilder();
		}
		return self_;
	}
	
	/**
	 * 写入XML声明头并换行
	 */
	public boolean addCommonHeader() {
		NLog.d(Tag, "addCommonHeader Begin");
		this.str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Lines end with a CR LF pair.
		newLine();
		NLog.d(Tag, "addCommonHeader End");
		return true;
	}
	
	private boolean newLine() {
		return append("\r\n");
	}
	
	public boolean append( String str ) {
		NLog.d(Tag,"append run");
		this.str.append(str);
		return true;
	}

	public boolean dump()
	{
		return true;
	}
	
	@Override
	public String toString() {
		return this.str.toString();
	}
}
