/*
 * Models one character whose name and flags pick picture file names, while sensors loaded from
 * JSON supply its actions. parseJsonObject must run first to fill the sensors. generateNextAction
 * then picks a random action from the sensor whose type matches, and getAction returns it.
 * prepareRandomAction does this for "GLOBAL" and returns a random delay, unless the character is
 * sleeping.
 */
package com.lanvavel.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class NpcModel {
	
	private Action myAction = null;
	private String myName = "default";
	private boolean myNakedVersion = false;
	private boolean myUnlock = false;
	private boolean myNakedVersionUnlock = false;
	private boolean mySleeping = false;
	private double myPrice = 0.89;
	private double myNakedVersionPrice = 0.89;
	private SensorContainer mySensorList;
	private ArrayList<Sensor> mySensors = new ArrayList<Sensor>();
	
	public void parseJsonObject(InputStream inputStream){
		JsonFactory f = new JsonFactory();
		JsonParser jp;
		// Field visibility ANY lets the mapper set private fields by name. With the next setting,
		// JSON keys that match no field are skipped instead of failing.
		ObjectMapper mapper = new ObjectMapper().setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
	    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    // Reset before parsing, so a failed parse leaves an empty container while mySensors keeps
	    // its earlier list.
	    this.mySensorList = new SensorContainer();
	    try {
			jp = f.createJsonParser(inputStream);
			this.mySensorList = mapper.readValue(jp, SensorContainer.class);
			// If the JSON has no "sensors" key this is null; getSensorByType checks for that and
			// finds nothing.
			this.mySensors = mySensorList.get("sensors");
			inputStream.close();
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int prepareRandomAction(){
		int randomNextTextTime = 0;
		if(!this.isSleeping()){
			int min = 10;
			int max = min+35;
			// Math.random() is in [0,1), so the cast gives 10 to 44. For example, 0.5 gives
			// 0.5*35+10 = 27.5, truncated to 27. When sleeping, 0 is returned and the action is
			// unchanged.
			randomNextTextTime = (int) (Math.random() * (max - min) + min);
			generateNextAction("GLOBAL");
		}
		return randomNextTextTime;
	}
	
	/**
	 * Rerolls until the pick is a different object (compared by ==) from the current action. With
	 * a single action, that action is reused. A type with no sensor, like a sensor with no action,
	 * leaves no action.
	 */
	public void generateNextAction(String type){
		Sensor globalSensor = getSensorByType(type);
		if(globalSensor == null){
			this.myAction = null;
			return;
		}
		int globalActionCount = globalSensor.countAction();
		// For 3 actions this yields 0, 1 or 2, never the count itself.
		int actionId = (int) (Math.random() * globalActionCount);
		Action nextAction = globalSensor.getAction(actionId);
		if(nextAction == this.myAction && globalActionCount > 1){
			generateNextAction(type);
		}else{
			this.myAction = nextAction;
		}
	}
	
	public String getProfilPicture(){
		// The whole string is lowercased, so the name "Default" gives "default_thumbnail.png".
		return (this.myName + "_thumbnail.png").toLowerCase();
	}
	
	/**
	 * For name "Bob" with the naked flag set this gives "bob_dormir_shirtless.jpg"; getPicture
	 * uses the same pattern without "_dormir".
	 */
	public String getSleepingPicture(){
		String result = this.myName;
		if(this.myNakedVersion){
			result = result + "_dormir_shirtless.jpg";
		}else{
			result = result + "_dormir_normal.jpg";
		}
		return result.toLowerCase();
	}
	
	public String getPicture(){
		String result = this.myName;
		if(this.myNakedVersion){
			result = result + "_shirtless.jpg";
		}else{
			result = result + "_normal.jpg";
		}
		return result.toLowerCase();
	}
	
	public String getName(){
		return this.myName;
	}
	
	public Action getAction(){
		return this.myAction;
	}
	
	public Sensor getSensorByType(String type){
		// Returns the first sensor whose type matches ignoring case, so "GLOBAL" finds a sensor
		// left at the default "global".
		for(int i = 0; mySensors != null && i < mySensors.size(); i++){
			if(mySensors.get(i).getType().equalsIgnoreCase(type)){
				return mySensors.get(i);
			}
		}
		return null;
	}
	
	public double getMyNakedPrice(){
		return this.myNakedVersionPrice;
	}
	
	public double getMyPrice(){
		return this.myPrice;
	}
	
	public boolean isUnlock(){
		return this.myUnlock;
	}
	
	public boolean isUnlockNaked(){
		return this.myNakedVersionUnlock;
	}
	
	public boolean isSleeping(){
		return this.mySleeping;
	}
	
	public boolean isNaked(){
		return this.myNakedVersion;
	}
	
	public void setName(String name){
		this.myName = name; 
	}
	
	public void setIsUnlock(boolean value){
		this.myUnlock = value;
	}
	
	public void setNaked(boolean naked){
		this.myNakedVersion = naked;
	}
	
	public void setNakedUnlock(boolean unlock){
		this.myNakedVersionUnlock = unlock;
	}
	
	public void setSleeping(boolean value){
		this.mySleeping = value;
	}
	
}
