package com.bravoria.utilities;

import java.io.File;

public class xcopy {

    /**
     * Copy a directory from one folder to another.
     * @param     ensurepath - if true destination will be created if necessary
     * @param     copySubDirs- if true copy all subdirectories as well
     * @see     fileSystemService.ensurePath
     */
    
    public static void copyDir(String source, String destination,
			       boolean ensurepath, boolean copySubDirs) {        
	if (ensurepath) {
	    // create the destination if necessary
	    fileSystemService.ensurePath(destination + "\\" + "s");
	} else {
	    // do not assume destination exists
	    File ep = new File(destination);
	    if (!ep.exists() && !ep.isDirectory()) {
		return;
	    }
	} // if  
	if (copySubDirs) {
	    copyDirFiles(source, destination);
	} else {
	    copyDirFilesNoDir(source, destination);
	} // if
    }
    
    /**
     * Copy a directory recursively from one folder to another.
     * The destination is always created if necessary.
     * @param     ensurepath - unused
     * @see     fileSystemService.ensurePath
     */

    private static void copyDirFiles(String source, String destination,
				     boolean ensurepath) {
	// make sure destination exists
	fileSystemService.ensurePath(destination + "\\" + "s");
	File s = new File(source);
	File d = new File(destination);
	String sl[] = s.list();
	int sll = sl.length;
	if (sll < 1) {
	    return;
	}
	int i;
	for (i = 0; i < sll; i++) {
	    File el = new File(source + File.separator + sl[i]);
	    if (el.isDirectory()) {
		copyDirFiles(source + File.separator + sl[i],
			     destination + File.separator + sl[i], true);
	    } else {
		// it is a file when we get here
		fileSystemService.writeBinFile(destination, sl[i],
        		                       fileSystemService.openBinFile(source + File.separator + sl[i]));
	    } // if
	} // for	
    }

	/**
	 * Copy recursively files and directories of a given directory.
	 * @param		source - this should exist
	 */
    private static void copyDirFiles(String source, String destination) {
	File s = new File(source);
	if (!s.isDirectory()) {
	    return;
	}
	File d = new File(destination);
	String sl[] = s.list();
	int sll = sl.length;
	if (sll < 1) {
	    return;
	}
	int i;
	for (i = 0; i < sll; i++) {
	    File el = new File(source + File.separator + sl[i]);
	    if (el.isDirectory()) {
		copyDirFiles(source + File.separator + sl[i],
			     destination + File.separator + sl[i], true);
	    } else {
		// it is a file when we get here
		fileSystemService.writeBinFile(destination, sl[i],
        		                       fileSystemService.openBinFile(source + File.separator + sl[i]));
	    } // if
	} // for		    	
    }
    
    /**
     * Copy files in a given directory.  
     * @param		source - this should exist
     * @param		destination - this should exist
     */
    private static void copyDirFilesNoDir(String source, String destination) {
	File s = new File(source);
	if (!s.isDirectory()) {
	    return;
	}
	File d = new File(destination);
	String sl[] = s.list();
	int sll = sl.length;
	if (sll < 1) {
	    return;
	}
	int i;
	for (i = 0; i < sll; i++) {
	    File el = new File(source + File.separator + sl[i]);
	    if (!el.isDirectory()) {
		fileSystemService.writeBinFile(destination, sl[i],
      		                               fileSystemService.openBinFile(source + File.separator + sl[i]));
		// it should be a file
	    } // if
	} // for
    }
    
}
