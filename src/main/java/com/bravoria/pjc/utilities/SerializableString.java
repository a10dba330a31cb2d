package com.bravoria.pjc.utilities;

import java.io.Serializable;

/**
 * This class wraps a string object in a serializable way
 * so that it can be used in situations that require
 * objects to be serializable.
 * 
 *
 */
public class SerializableString implements Serializable{

	/**
	 * value and bool are independent of each other. The String constructor leaves bool false, and
	 * the boolean constructor leaves value as "".
	 */
	private String value="";
	/**
	 * Constructor for SerializableString.
	 */
	public SerializableString() {
		super();
	}

	/**
	 * Constructor for SerializableString.
	 */
	public SerializableString(String _value) {
		super();
		value = _value;
	}

	public String getString()
	{
		return value;
	}

	public void setString(String _value)
	{
		value = _value;
	}

	private boolean bool = false;
	
	/**
	 * Constructor for SerializableString.
	 */
	public SerializableString(boolean _value) {
		super();
		bool = _value;
	}
	
	public boolean getBoolean()
	{
		return bool;
	}

	public void setBoolean(boolean _value)
	{
		bool = _value;
	}
}
