/*
 * Keeps one sensor's type, "global" unless set, and its actions in insertion order.
 */
package com.lanvavel.model;

import java.util.ArrayList;

public class Sensor {
	
	private ArrayList<Action> actions = new ArrayList<Action>();
	private String type = "global";
	
	public void addAction(Action action){
		this.actions.add(action);
	}
	
	public int countAction(){
		return this.actions.size();
	}
	
	public Action getAction(int index){
		// An index at or past the count gives null, but a negative index still reaches get and
		// throws.
		return this.actions.size() > index ? this.actions.get(index) : null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public ArrayList<Action> getActionsList(){
		return actions;
	}

}
