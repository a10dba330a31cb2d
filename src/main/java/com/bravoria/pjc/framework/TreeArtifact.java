/*
 * Holds tree segments either as one name/value pair or as parallel name and value arrays; the
 * indexed getters fall back to the single pair when no arrays exist.
 */
package com.bravoria.pjc.framework;

public class TreeArtifact {
	private String name = null;
	private String value = null;
	private String[] nameList = null;
	private String[] valueList = null;
	
	public TreeArtifact(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public TreeArtifact(String[] name, String[] value) {
		nameList = name;
		valueList = value;
	}
	
	public String getSegmentName() {
		return name;
	}
	
	public String getSegment() {
		return value;
	}
	
	public String getSegmentNameAt(int i) {
		if (nameList == null) return name;
		return nameList[i];
	}
	
	public String getSegmentAt(int i) {
		if (nameList == null) return value;
		return valueList[i];
	}
	
	/**
	 * The count is one for the single-pair form and nameList's length otherwise, so valueList must
	 * be at least that long.
	 */
	public int getSegmentCount() {
		if (nameList == null) return 1;
		return nameList.length;
	}
}
