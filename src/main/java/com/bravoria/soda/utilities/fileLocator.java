/*
 * Turns descriptors, plain strings and artifact/template pairs into relative storage paths derived
 * from an MD5 digest. The digest is written as decimal digits, and the first two pairs of digits
 * become two directory levels. The descriptor and string variants share hashString and
 * createBaseDirectory, then add a per-user or fixed middle segment and the full digit string.
 * buildFileLocation(Descriptor) also records each path against the descriptor ID in a shared
 * lookup table, while testFileLocation computes the path without recording it.
 */
package com.bravoria.soda.utilities;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.utilities.lookup.StringLookup;
import com.bravoria.soda.SodaConstants;
import com.bravoria.utilities.stringUtilities;

import java.io.File;
import java.security.MessageDigest;
import java.util.StringTokenizer;

public class fileLocator implements SodaConstants
{
	/**
	 * Fixed middle segment used in place of a hashed username, so locations built without a user
	 * share one branch under each base directory.
	 */
	private static final String SINGLE_VERSION_HASH = "qu12df67dghdty";
	
	private fileLocator()
	{
	}

	/**
	 * Records path to descriptor ID in the DESCRIPTOR_FILELOCATION lookup, so the descriptor can
	 * later be found from its file path.
	 */
	public static FileLocation buildFileLocation(Descriptor descriptor)
	{
		FileLocation retVal = constructFileLocation(descriptor);
		
		StringLookup lookupTable = StringLookup.getInstance("DESCRIPTOR_FILELOCATION");
		
		lookupTable.addEntry(retVal.getPath(), descriptor.getID());
		
		return retVal;
	}
	
	public static FileLocation testFileLocation(Descriptor descriptor)
	{
		return constructFileLocation(descriptor);
	}
	
	/**
	 * With "/" as the separator and a digit string starting 1230..., the base directory is /12/30/
	 * and the path is /12/30/ + SINGLE_VERSION_HASH + /1230...
	 */
	public static FileLocation constructFileLocation(String value)
	{
		StringBuffer retVal = null;
		String hash = hashString(value);
		String baseDirectory = createBaseDirectory(hash);
		
		retVal = new StringBuffer(baseDirectory);
		
		if (retVal == null)
			return null;
			
		retVal.append(SINGLE_VERSION_HASH);
		retVal.append(File.separator);
		retVal.append(hash);
		
		return new FileLocation(baseDirectory, retVal.toString());
	}
	
	/**
	 * When the descriptor has a soda_username property, the middle segment is that name's hash, so
	 * different users get separate folders for the same ID.
	 */
	public static FileLocation constructFileLocation(Descriptor descriptor)
	{
		StringBuffer retVal = null;
		String hash = hash(descriptor);
		String baseDirectory = createBaseDirectory(hash);
		String username = getUsername(descriptor);
		
		retVal = new StringBuffer(baseDirectory);

		if (retVal == null)
			return null;
		
		if (username == null)
		{
			retVal.append(SINGLE_VERSION_HASH);
			retVal.append(File.separator);
			retVal.append(hash);
		}
		else
		{
			retVal.append(hashString(username));
			retVal.append(File.separator);
			retVal.append(hash);
		}
		
		return new FileLocation(baseDirectory, retVal.toString());
	}
	
	private static String hash(Descriptor descriptor)
	{
		return hashString(descriptor.getID());
	}

	/**
	 * Each signed digest byte is written with Byte.toString, and the minus signs are then dropped
	 * by tokenizing on "-". For example, bytes 12, -3, 0 give "12-30" and then "1230". Each of the
	 * 16 bytes adds at least one digit, so the result has at least 16 characters, which
	 * createBaseDirectory's substrings need. getBytes uses the platform charset.
	 */
	private static String hashString(String value2BHashed)
	{
		MessageDigest md = null;
		String hashedString = null;
		
		try
		{
			md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(value2BHashed.getBytes());
	
			StringBuffer digestConvert = new StringBuffer();
	
			for(int i = 0; i < digest.length; i++)
			{
				digestConvert.append(Byte.toString(digest[i]));
			}
	
			StringTokenizer digestStr = new StringTokenizer(digestConvert.toString(), "-");
	
			digestConvert = new StringBuffer();
			while (digestStr.hasMoreTokens())
			{
				digestConvert.append(digestStr.nextToken());
			}
	
			hashedString = digestConvert.toString();
		}
		catch (Exception e)
		{
		}	
		
		return hashedString;	
	}
	
	/**
	 * Separator, digits 0-1, separator, digits 2-3, separator: "1230..." gives /12/30/.
	 */
	private static String createBaseDirectory(String hash)
	{
		StringBuffer baseDirectory = new StringBuffer();
		
		baseDirectory.append(File.separator);
		baseDirectory.append(hash.substring(0,2));
		baseDirectory.append(File.separator);
		baseDirectory.append(hash.substring(2,4));
		baseDirectory.append(File.separator);
	
		return baseDirectory.toString();
	}
	
	private static String getUsername(Descriptor descriptor)
	{
		return descriptor.getProperty("soda_username");
	}
	
	/**
	 * Both inputs have ${ARTIFACT_REPOSITORY} resolved and are lowercased before hashing, so case
	 * does not change the path. The result is /d0d1/d2d3/ followed by digits 6 to 14 as the name,
	 * so digits 4 and 5 go unused. The digit string has at least 16 characters, so the slices stay
	 * in range.
	 */
	public static String buildFileLocation(String artifactidString, String templateName)
	{
		MessageDigest md = null;
		String hashedString = null;
		StringBuffer baseDirectory = new StringBuffer();

		// An artifact id ending with ":*" is treated as the wildcard "*"
		if (artifactidString.endsWith(":*"))
			artifactidString = "*";

		String tempTemplateId = templateName.replace('\\', '/');

		try
		{
			md = MessageDigest.getInstance("MD5");
			// Both strings are joined before hashing, so "ab" plus "c" and "a" plus "bc" give the
			// same path.
			byte[] digest = md.digest((replace(artifactidString).toLowerCase()+replace(tempTemplateId).toLowerCase()).getBytes());

			StringBuffer digestConvert = new StringBuffer();

			for(int i = 0; i < digest.length; i++)
			{
				digestConvert.append(Byte.toString(digest[i]));
			}

			StringTokenizer digestStr = new StringTokenizer(digestConvert.toString(), "-");

			digestConvert = new StringBuffer();
			while (digestStr.hasMoreTokens())
			{
				digestConvert.append(digestStr.nextToken());
			}

			hashedString = digestConvert.toString();

			
		}
		catch (Exception e)
		{
		}	
		
		// Reached only when the digest step threw; the time-based string is long enough for the
		// slices below but differs on every call.
		if (hashedString == null)
		{		
			//fall back to a time-based string as the md5 function failed
			System.out.println("Hash function failed");
			hashedString="qwerty"
					+System.currentTimeMillis()+System.currentTimeMillis();
		}

		String topDir = hashedString.substring(0,2);
		String secondDir = hashedString.substring(2,4);
		String filename = hashedString.substring(6,15);
		baseDirectory.append(File.separator);
		baseDirectory.append(topDir);
		baseDirectory.append(File.separator);
		baseDirectory.append(secondDir);
		baseDirectory.append(File.separator); 
		baseDirectory.append(filename);
		
		return baseDirectory.toString();
	}

	/**
	 * Reads the artifact_repository system property on first need and caches it in
	 * ARTIFACT_REPOSITORY_LOCATION; while the property is absent, it is re-read on each call and
	 * the input is returned unchanged.
	 */
	private static String replace(String repl)
	{
		if (ARTIFACT_REPOSITORY_LOCATION == null)
		{
			ARTIFACT_REPOSITORY_LOCATION = System.getProperty("artifact_repository");
		}
		if (ARTIFACT_REPOSITORY_LOCATION == null) {
			return repl;
		}
		else {
			return stringUtilities.replace(repl, "${ARTIFACT_REPOSITORY}", ARTIFACT_REPOSITORY_LOCATION);
		}
	}

	/**
	 * Public, so a value set here beforehand takes precedence over the system property and alters
	 * every later hash of input that holds the placeholder.
	 */
	public static String ARTIFACT_REPOSITORY_LOCATION = null;	
}
