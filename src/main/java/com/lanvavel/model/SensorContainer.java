/*
 * Maps keys to sensor lists; NpcModel deserializes JSON into it and takes the "sensors" list.
 */
package com.lanvavel.model;

import java.util.ArrayList;
import java.util.HashMap;

public class SensorContainer extends HashMap<String, ArrayList<Sensor>>{

	private static final long serialVersionUID = 1L;
	
	public SensorContainer() {
		super();
	}
	
}
