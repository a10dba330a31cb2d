/*
 * Creates, updates and deletes Descriptor objects, turning every exception into a false or null
 * result. newDescriptor gets a unique ID by creating a resource under the project root through an
 * access control manager cached in a static field. It then copies properties from the old
 * descriptor and then from the table, and persists the result. getAccessControlManager fills that
 * cache on its first successful call.
 */
package com.bravoria.pjc.utilities.descriptor;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.security.SecurityServices;

import java.util.Enumeration;
import java.util.Hashtable;

public class DescriptorManagement
{
	private static AccessControlManager accessMgr = null;

	/**
	 * Delete the descriptor and all its properties	 */
	public static boolean deleteDescriptor(Descriptor descriptor)
	{
		try
		{
			return descriptor.delete();
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**	 * Creates a new descriptor with a unique ID	 * and copies over any properties from the old descriptor	 * and any additional properties in the hashtable	 */
	public static Descriptor newDescriptor(Descriptor oldDescriptor, Hashtable otherProperties)
	{
		Descriptor newDescriptor = new Descriptor();
		
		try
		{
			// Called only to fill the static accessMgr; if that fails, createResource below throws
			// on each try and the loop ends without a key.
			getAccessControlManager();

			SecurityServices securityServices = SecurityServices.getInstance();
			
			boolean bValidID = false;
			// Each try names the resource by the current millisecond time, and the 10 ms sleep
			// after a failure makes the next try use a later time.
			int iMaxTries = 10;

			ResourceKey resourceKey = null;
			for (int iCnt = 0; !bValidID && iCnt < iMaxTries; iCnt++)
			{
				try
				{
					String resourceName = String.valueOf(System.currentTimeMillis());
					Resource resource = new Resource(resourceName);
					resourceKey = accessMgr.createResource(securityServices.getProjectRootResource().getKey(), resource);
					bValidID = true;
				}
				catch (Exception ex)
				{
					// not a valid ID, so wait 10 milliseconds and try again
				
					try
					{
						Thread.sleep(10);
					}
					catch (Exception ex2)
					{
					}
				}
			}

			// If all ten tries failed, resourceKey is still null, so the exception raised here is
			// caught below, the method returns null and nothing is persisted.
			String currentID = resourceKey.toString(); 							
			
			// send the ID to the new Descriptor
			newDescriptor.setID(currentID);

			
			if (oldDescriptor != null)
			{
				// Copy the old descriptor into the new Descriptor
				Enumeration keys = oldDescriptor.keys();
				while(keys.hasMoreElements())
				{
					String nextElement = (String)keys.nextElement();
					newDescriptor.setProperty(nextElement, oldDescriptor.getProperty(nextElement));
				}
			}
			
			// Runs after the copy, so a key found in both sources takes the table's value; the
			// casts require String keys and values.
			if (otherProperties != null)
			{
				// now, set any other properties
				Enumeration keys = otherProperties.keys();
				while(keys.hasMoreElements())
				{
					String nextElement = (String)keys.nextElement();
					newDescriptor.setProperty(nextElement, (String)otherProperties.get(nextElement));
				}						
			}												

			// The type comes from the elementtype property, which may have come from either
			// source.
			newDescriptor.setType(newDescriptor.getProperty("elementtype"));
			newDescriptor.persist();
			
		}
		catch (Exception e)
		{
			return null;
		}
		
		return newDescriptor;
	}

	public static AccessControlManager getAccessControlManager()
	{
		try
		{
			String login = "ratadmin";
			
			// Once set, the cached manager is reused and the fixed login is not looked up again.
			if (accessMgr == null)
			{
				AuthenticationManager authMgr = SecurityServices.getInstance().getAuthenticationManager();
		
				SecurityContext sc = authMgr.getSecurityContext(login);
				accessMgr = sc.getAccessControlManager();
			}
			
		}
		catch (Exception e)
		{
			return null;
		}
		
		return accessMgr;
	}

	public static boolean updateDescriptor(Descriptor descriptor, Hashtable otherProperties)
	{
		// A null table goes straight to persist; only a failing persist is turned into false here.
		if (otherProperties != null)
		{
			// now, set any other properties
			Enumeration keys = otherProperties.keys();
			while(keys.hasMoreElements())
			{
				String nextElement = (String)keys.nextElement();
				descriptor.setProperty(nextElement, (String)otherProperties.get(nextElement));
			}						
		}												
		
		try
		{
			descriptor.persist();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
}
