/*
 * Pairs an image id and a text id for one menu entry. Both stay 0 until set.
 */
package com.lenovo.homecloudpad.content;

public class MediaMenuData {
	
	private int mImageID = 0;
	private int mTextID = 0;
	
	public int getImageID(){
		return mImageID;
	}
	
	public void setImageID(int ID){
		mImageID = ID;
	}

	public int getTextID(){
		return mTextID;
	}
	
	public void setTextID(int ID){
		mTextID = ID;
	}
}
