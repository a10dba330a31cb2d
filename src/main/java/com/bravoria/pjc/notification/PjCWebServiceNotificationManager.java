/*
 * Keeps a process-wide registry of INotifier objects keyed by their hashcode() string and passes
 * each valueChanged call on to every registered one, in the Hashtable's enumeration order. The
 * static table is created by the first constructor call, and getInstance creates the one instance
 * under a class lock.
 */
package com.bravoria.pjc.notification;

import java.util.Enumeration;
import java.util.Hashtable;

public class PjCWebServiceNotificationManager implements INotificationManager
{
	private static Hashtable notifierList=null;
	private static PjCWebServiceNotificationManager singleton=null;

	private PjCWebServiceNotificationManager() 
	{ 	
		if (notifierList == null)
		{
			notifierList = new Hashtable(); 
		}
	}

	public static INotificationManager getInstance()
	{
		if (singleton == null)
		{
			synchronized(PjCWebServiceNotificationManager.class)
			{
				if (singleton == null)
				{
					singleton = new PjCWebServiceNotificationManager();
				}
			}
		}
		return singleton;
	}

	public void valueChanged(String changedElement, Object value)
	{
		INotifier notifier;

		Enumeration keys = notifierList.keys();			
		while (keys.hasMoreElements())
		{
			notifier = (INotifier)notifierList.get(keys.nextElement());
			notifier.handleChange(changedElement, value);
		}
	}

	public void addNotifier(INotifier object)
	{
		// A second notifier with the same hashcode string replaces the first, so only one per key
		// is notified.
		notifierList.put(object.hashcode(), object);
	}
	
	public void removeNotifier(INotifier object)
	{
		notifierList.remove(object.hashcode());
	}

}
