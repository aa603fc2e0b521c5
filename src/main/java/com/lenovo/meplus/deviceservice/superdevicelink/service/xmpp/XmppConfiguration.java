/*
 * Holds one process-wide set of XMPP connection settings: host, socket and BOSH ports, domain,
 * user, password, resource and a debug flag, filled by init or the setters and read by Smackable
 * when it builds its connection configurations. It is also a java.util.Observable that registers
 * itself as its own observer when the single instance is created, and notifyXmpp sends a change
 * notification to its observers.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp;

import java.util.Observable;
import java.util.Observer;

public class XmppConfiguration extends Observable implements Observer{
	private XmppConfiguration(){}
	private static XmppConfiguration mXmppConfiguration;
	
	private String user;

	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	@Override
	public String toString() {
		return "XmppConfiguration [user=" + user + ", pwd=" + pwd
				+ ", resource=" + resource + ", host=" + host
				+ ", port=" + port + ", boshPort=" + boshPort + ", domain=" + domain + "]";
	}

	private String pwd;
	
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	private String domain;
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Lazily creates the single instance under the class lock; register runs only after the static
	 * field is assigned because it adds that field as the observer, and Observable rejects a null
	 * observer.
	 */
	public static synchronized XmppConfiguration getInstance(){
		if(mXmppConfiguration == null){
			mXmppConfiguration = new XmppConfiguration();
			mXmppConfiguration.register();
		}
		return mXmppConfiguration;
	}
	
	/**
	 * Sets all connection settings at once without notifying observers; notifyXmpp does that
	 * separately.
	 */
	public void init(String host,String domain,int port,int bosh_port,
			String user,String pwd,String resource){
		this.host = host;
		this.port = port;
		this.domain = domain;
		this.boshPort = bosh_port;
		
		this.user = user;
		this.pwd = pwd;
		this.resource = resource;
	}
	
	public boolean isSmackdebug() {
		return smackdebug;
	}
	public void setSmackdebug(boolean smackdebug) {
		this.smackdebug = smackdebug;
	}
	private boolean smackdebug;

	public String getResource() {
		return resource;
	}
	public void setResource(String ressource) {
		this.resource = ressource;
	}
	private String resource;
	
	private String host;
	
	
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	private int port;
	
	private void register(){
		this.addObserver(mXmppConfiguration);
	}
	
	public int getBoshPort() {
		return boshPort;
	}
	public void setBoshPort(int boshPort) {
		this.boshPort = boshPort;
	}
	private int boshPort;
	@Override
	public void update(Observable observable, Object data) {
	}
	
	/**
	 * setChanged must come first, since Observable.notifyObservers does nothing unless the object
	 * is marked changed; the notification clears that mark again.
	 */
	public void notifyXmpp(){
		this.setChanged();
		this.notifyObservers();
	}
}
