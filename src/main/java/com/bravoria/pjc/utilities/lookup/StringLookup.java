package com.bravoria.pjc.utilities.lookup;

import com.bravoria.pjc.persist.LookupDBI;

import java.util.HashMap;
import java.util.Iterator;

/** This class is a simple container for methods to load and access 
 * a mapping between an arbitrary and a unique String key to an arbitrary String value.
 * (Note; the uniqueness of the value is not enforced)
 * The mapping is organized in such a way as to have a have a unique namespace
 * available for each lookup key.
 */
public class StringLookup {

	 /** Map to hold the values */
	 private HashMap map = new HashMap();
	 
	 /** This variable is used as an interface into the Data */
	 private static LookupDBI dbi = null;
		
	 /**
	  * Namespace passed on every dbi call, so each instance reads and writes only its own entries.
	  */
	 private String mapKey;	

	 /** Instances map */
	 private static HashMap instanceMap = null;
	 /**
	  * Guards creation of an instance for a new key once instanceMap exists.
	  */
	 private static final Object INSTANCE_LOCK = new Object(); 

	 /**	  * This method returns a newly created instance of this class only if the instance for 
	  * the key passed as a parameter is not found.  
	  * @param  LookupKey specifies the namespace on the Lookup structure.
	  */ 
	 public static synchronized StringLookup getInstance(String LookupKey) {
		 // The method is synchronized on the class, so only one caller at a time runs this body.
		 StringLookup retVal = null;
		 
		 if(instanceMap == null){
			synchronized(StringLookup.class){
				if(instanceMap == null){
					instanceMap = new HashMap();
				}
				
				// First call ever: creates the map and the instance for this key.
				retVal = new StringLookup(LookupKey);
				instanceMap.put(LookupKey, retVal);
			}
		 }else{
		    
		 	Object val = instanceMap.get(LookupKey);
			if(val == null){
				synchronized(INSTANCE_LOCK){
					// Checked again under the lock so a key never gets two instances.
					val = instanceMap.get(LookupKey);
					if(val == null){
						retVal = new StringLookup(LookupKey);
						instanceMap.put(LookupKey, retVal);
					}else{
						retVal = (StringLookup)val;
					}
				}
			}else{
			   retVal = (StringLookup)val;
			}
		 }
		 
		 return retVal;		
	 }
	 
		 
	 /** This is a private internal constructor which loads the map 
	  * with the collection of KEYS & VALUES retrieved through the lookup data interface.
	  * @param  LookupKey defines the context for the access.
	  */
	 private StringLookup(String LookupKey) {
	 						
		mapKey = LookupKey;
		
		// One dbi is shared by all instances and is created by the first constructor that runs.
		if(dbi == null){
		   dbi = new LookupDBI();
		}
		
		// Replaces the empty map set at field initialisation.
		populateMap(LookupKey);								
	 }
	 
	 /** Method which looks up for a VALUE by its KEY and returns it to the caller.
	  * @param  key, of the VALUE we are looking for.
	  */ 
	 public synchronized String getEntry(String key){
	 	
		// Returns null both for a missing key and for a key mapped to null.
		Object obj = map.get(key);
		if ( obj != null ) {						
		 return (String)obj;
		} else {		
		 return null;
		}		
	 }

	 /** Method adds a value for a given key/tablename combination in the database hash table
	  * @param  key, value that going to be added.
	  */ 
	 public synchronized void addEntry(String key, String value){
	 	// The in-memory map and the database are both updated, memory first.
	 	map.put(key, value);
	 	dbi.put(key, value, mapKey);
 	}
	
	/**
	 * This removes all the entries that have the value that is passed in.
	 *  It is not strict equality, it simply does a .contains()
	 */
	public synchronized void purgeEntries(String value){
		if(value != null){
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				Object key = it.next();
				Object val = map.get(key);
				if(val != null){
					// Substring match: purgeEntries("ab") removes an entry whose value is "cabd".
					if(((String)val).indexOf(value) >= 0){
						// Removing through the iterator avoids a ConcurrentModificationException.
						it.remove();
		
						// now we remove from the database
						dbi.removeEntryByKey((String)key, mapKey);
					}
				}
			}
		}
	}
	
 
	 /** Method removes the mapping entry.
	  * @param  key to remove.
	  */
	public synchronized void removeEntryByKey(String key){
		 map.remove(key);		 
		 dbi.removeEntryByKey(key, mapKey); 
	}
 
 
	 /** Method removes all entries with given VALUE i.e entry.
	  * @param  value an entry with this value will be removed.
	  */
	 public synchronized void removeEntriesByValue(String value) {
		
		if ( value != null ) {
		 // We have to use an iterator here because 
		 // we will get a concurrent modication exception
		 // if we remove by not using an iterator
		 Iterator it = map.keySet().iterator();		
		 while( it.hasNext() ) {
			Object key = it.next(); 
			Object val = map.get(key);
			// Exact equality, unlike the substring match in purgeEntries.
			if ( val != null && value.equals(val)) {								
			   it.remove();
			   dbi.removeEntryByKey((String)key, mapKey);	
			}
		 }
		
		}
	 }
				
	 /** This method gets a collection of all name/value pairs from the database map
	  * and loads them into hash map structure.
	  */
	 private void populateMap(String key){
			// The whole map is replaced by what dbi returns for this namespace.
			map = dbi.populateMap(key);
	 }
				
}
