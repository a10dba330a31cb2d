package com.bravoria.pjc.notification;

/**
 * This class defines a manager responsible for registering and  
 * deregistering INotifier interface classes.  It maintains a 
 * list of all clients wanting to be notified about changes and
 * has an interface for clients to add and delete to list.
 * Notification will take place by iterating through object list 
 * and call handleChange() methods
 *   
 */
public interface INotificationManager
{
	/**
	* Method to notify every registered INotifier object of a changed value
	* @param changedElement the name of the changed element
	* @param value the new value
	*/
	void valueChanged(String changedElement, Object value); 
		 
	/**
	* Method to add an INotifier object to the list of observers to be updated
	* @param object the INotifier object that is to be added to the list
	*/
	void addNotifier(INotifier object); 

	/**
	* Method to remove and INotifier object from the list of observers to be updated
	* @param object the INotifier object that is to be removed from the list
	*/	
	public void removeNotifier(INotifier object);
}
