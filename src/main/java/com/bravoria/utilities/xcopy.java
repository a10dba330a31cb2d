package com.bravoria.utilities;

import java.io.File;

public class xcopy {

    /**
     * Copy a directory from one folder to another.
     * @param     ensurepath - if true destination will be created if necessary
     * @param     copySubDirs- if true copy all subdirectories as well
     * @return    true if every file was copied
     * @see     fileSystemService.ensurePath
     */
    
    public static boolean copyDir(String source, String destination,
			       boolean ensurepath, boolean copySubDirs) {        
	if (ensurepath) {
	    // create the destination if necessary
	    fileSystemService.ensurePath(destination + "\\" + "s");
	} else {
	    // do not assume destination exists
	    File ep = new File(destination);
	    // Only a missing destination fails here; an existing plain file passes.
	    if (!ep.exists() && !ep.isDirectory()) {
		return false;
	    }
	} // if  
	if (copySubDirs) {
	    // The two-argument copyDirFiles does not ensure the destination itself, so it relies on
	    // the step above.
	    return copyDirFiles(source, destination);
	} else {
	    return copyDirFilesNoDir(source, destination);
	} // if
    }
    
    /**
     * Copy a directory recursively from one folder to another.
     * The destination is always created if necessary.
     * @param     ensurepath - unused
     * @see     fileSystemService.ensurePath
     */

    private static boolean copyDirFiles(String source, String destination,
				     boolean ensurepath) {
	// make sure destination exists
	fileSystemService.ensurePath(destination + "\\" + "s");
	// Reached only for entries already seen as directories, so the source is not checked again.
	File s = new File(source);
	String sl[] = s.list();
	int sll = sl.length;
	// An empty directory counts as copied.
	if (sll < 1) {
	    return true;
	}
	boolean copied = true;
	int i;
	for (i = 0; i < sll; i++) {
	    File el = new File(source + File.separator + sl[i]);
	    if (el.isDirectory()) {
		// &= keeps looping after a failure, so every entry is still tried and any single failure
		// makes the result false.
		copied &= copyDirFiles(source + File.separator + sl[i],
			     destination + File.separator + sl[i], true);
	    } else {
		// it is a file when we get here
		copied &= fileSystemService.writeBinFile(destination, sl[i],
        		                       fileSystemService.openBinFile(source + File.separator + sl[i]));
	    } // if
	} // for	
	return copied;
    }

	/**
	 * Copy recursively files and directories of a given directory.
	 * @param		source - this should exist
	 */
    private static boolean copyDirFiles(String source, String destination) {
	File s = new File(source);
	// A source that is not a directory copies nothing and returns false, even if copyDir already
	// ensured the destination.
	if (!s.isDirectory()) {
	    return false;
	}
	String sl[] = s.list();
	int sll = sl.length;
	if (sll < 1) {
	    return true;
	}
	boolean copied = true;
	int i;
	for (i = 0; i < sll; i++) {
	    File el = new File(source + File.separator + sl[i]);
	    if (el.isDirectory()) {
		copied &= copyDirFiles(source + File.separator + sl[i],
			     destination + File.separator + sl[i], true);
	    } else {
		// it is a file when we get here
		copied &= fileSystemService.writeBinFile(destination, sl[i],
        		                       fileSystemService.openBinFile(source + File.separator + sl[i]));
	    } // if
	} // for		    	
	return copied;
    }
    
    /**
     * Copy files in a given directory.  
     * @param		source - this should exist
     * @param		destination - this should exist
     */
    private static boolean copyDirFilesNoDir(String source, String destination) {
	File s = new File(source);
	if (!s.isDirectory()) {
	    return false;
	}
	String sl[] = s.list();
	int sll = sl.length;
	if (sll < 1) {
	    return true;
	}
	boolean copied = true;
	int i;
	for (i = 0; i < sll; i++) {
	    File el = new File(source + File.separator + sl[i]);
	    // Subdirectories are skipped and do not affect the result.
	    if (!el.isDirectory()) {
		copied &= fileSystemService.writeBinFile(destination, sl[i],
      		                               fileSystemService.openBinFile(source + File.separator + sl[i]));
		// it should be a file
	    } // if
	} // for
	return copied;
    }
    
}
