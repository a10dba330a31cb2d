/*
 * Stores string values under string keys next to one optional Descriptor; a second put with the
 * same key replaces the first value.
 */
package com.bravoria.pjc.utilities;

import com.bravoria.pjc.Descriptor;

import java.util.HashMap;

/**
 * Maintains information on the tcml retrieval
 *
 */
public class ChangedContentContainer {

	private HashMap map = new HashMap();
	private Descriptor desc = null;
	
	public ChangedContentContainer() {
		super();
	}

	public String get(String key) {
		Object obj = map.get(key);
		if(obj != null){
			// The cast holds because put only accepts String values; unknown keys give null.
			return (String)obj;
		}
		return null;
	}
	
	public void put(String key, String value) {
		map.put(key, value);	
	}
	
	public void setDescriptor(Descriptor desc) {
		this.desc = desc;
	}

	public Descriptor getDescriptor() {
		return desc;
	}

}
