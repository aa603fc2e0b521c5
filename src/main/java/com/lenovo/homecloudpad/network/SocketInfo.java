/*
 * Shared integer constants: a port number and message ids, where 1 to 4 are the values that
 * SocketClient.doWork assigns to the codes "0001" to "0004".
 */
package com.lenovo.homecloudpad.network;

public interface SocketInfo {
	static final int PORT = 9475;
	static final int NEWHARDDISKINSERT = 1;
	static final int RAID0ORRAIDJHARDDISKDAMAGED = 2;
	static final int RAID1HARDDISKDAMAGED = 3;
	static final int NEWIMAGEFORUPGRADE = 4;
	static final int RAID1RECOVERY = 5;
	/**
	 * 101, "RAIDSETONGOING","RAID is on going"
	 * */
	static final int RAIDSETONGOING = 101;
}
