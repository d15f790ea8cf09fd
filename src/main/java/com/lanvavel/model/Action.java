/*
 * Holds one action's text, sound and picture strings, each null until set; every getter returns
 * exactly what its setter last stored.
 */
package com.lanvavel.model;

public class Action {
	
	private String text = null;
	private String sound = null;
	private String picture = null;
	
	
	public String getMyText() {
		return this.text;
	}
	public void setMyText(String text) {
		this.text = text;
	}
	
	public String getMySoundUrl() {
		return this.sound;
	}
	public void setMySoundUrl(String sound) {
		this.sound = sound;
	}
	
	public String getMyPictureUrl() {
		return this.picture;
	}
	public void setMyPictureUrl(String picture) {
		this.picture = picture;
	}
	
}
