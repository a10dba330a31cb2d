package com.bravoria.pjc.notification;

/**
 * This defines the interface that the notifier classes must implement.
 */
public interface INotifier
{
	/**
	* Method to notify the classes registered with the manager that a change has been made
	*/		
	void handleChange(String changedElement, Object value);
	
	/**
	* Return the hashcode value
	* @return	String		the hash value of this object
	*/	
	String hashcode();
}
