/*
 * Static helpers for copying, deleting, reading and writing files, creating and removing directory
 * trees, and cleaning file names. Many methods first pass the path through isRemoteUNC. A
 * \\host\... path whose host is not this machine loads a native library and goes to the matching
 * native UNC method; other paths use java.io. PRESERVE, OVERWRITE and REPLACE choose what copy and
 * copyFromURL do with an existing target. Many failures are only printed or returned as false.
 */
package com.bravoria.utilities;

import com.bravoria.wpf.WPFMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class fileSystemService {
	private static final String endl = System.getProperty("line.separator");
	public static final String fileSeperator = File.separator;

	/**
	 * Local host name, fetched once by isRemoteUNC to tell local UNC paths from remote ones.
	 */
	private static String computerName = null;
	private static String charEncoding = null;
	
	private static final String	ENDL							= System.getProperty("line.separator");
	public  final static String	FILE_SEPARATOR					= File.separator;
	public  final static String	WEB_SEPARATOR					= "/";
	public  final static char	WEB_SEPARATOR_CHAR				= '/'; 
	
	// constants for invalid characters
	public  final static int	BACK_SLASH_CHAR					= 0;
	public  final static int	FORWARD_SLASH_CHAR				= 1;
	public  final static int	STAR_CHAR						= 2;
	public  final static int	COLON_CHAR						= 3;
	public  final static int	QUESTION_MARK_CHAR				= 4;	
	public  final static int	QUOTE_CHAR						= 5;
	public  final static int	OPEN_ANGLE_BRACKET_CHAR 		= 6;
	public  final static int	CLOSE_ANGLE_BRACKET_CHAR		= 7;
	public  final static int	BROKEN_BAR_CHAR					= 8;
	
	public	final static Character DEFAULT_REPLACE_CHAR			= new Character(' ');
	/**
	 * ensureValidFileName replaces any character equal to one in this array.
	 */
	public	final static Character[] INVALID_CHARACTERS			= {	new Character('\\'), 
															  		   new Character('/'), 
															  		   new Character('*'),
															  		   new Character(';'),
															  		   new Character('?'),
															  		   new Character('"'),
															  		   new Character('<'),
															  		   new Character('>'),
															  		   new Character('|'),
															  		   new Character(':') };
	
	/**
	 * Only the platform separator is replaced: on Windows "a\b" becomes "a/b", while where the
	 * separator is already / the string comes back unchanged.
	 */
	public static String convertToWebFormat(String szPath) {
		return szPath.replace(File.separatorChar, WEB_SEPARATOR_CHAR);
	}
	
	// Modes
	public final static int PRESERVE  =	1;				// keep existing	
	public final static int OVERWRITE =	2;				// overwrite
	public final static int REPLACE   =	3;				// delete before copy
	
	public fileSystemService() {		
	}
	

	////////////////////////////////////////////////////////////////////////////
	// FUNCTION:     copyFromURL
	// ----------------------------------------------------------------------//
	// Method to copy resource from a URL to a local file
	////////////////////////////////////////////////////////////////////////////
	public static boolean copyFromURL(String URL, String to, int operation) {
		OutputStream out = null;
		try {
			// Under PRESERVE an existing target counts as success; under REPLACE it is deleted
			// first; under OVERWRITE the output stream truncates it.
			if (fileSystemService.fileExists(to)) {
				if (operation == PRESERVE) return true;
				if ((operation == REPLACE) && (!fileSystemService.delete(to))) {
					return false;
				}
			}
			
			ensurePath(to);
			
			// create URL and read from it
			InputStream in = new URL(URL).openStream();
			
			// write to the destination file 
			out = new FileOutputStream(to);

			byte[] buffer = new byte[4096];
			int read;
						
			while ((read = in.read(buffer)) > 0) 
				out.write(buffer, 0, read);
			in.close();
			out.close();
			
		} catch (Throwable e) {
			// out is set only after the URL opened, so a failure to open the URL leaves an
			// existing target untouched, while a failure while writing removes the partial file.
			if (out != null) delete(to);	// delete the destination file once written to, in case of failure
			return false;
		}				

		return true;
	}
	
	/**
	 * Deletes depth-first, emptying each directory before removing it. Returns false only when the
	 * path is missing, or when a nested directory no longer exists when it is reached; File.delete
	 * results do not affect the return value.
	 */
	public static boolean delete(String filename) {
		
		File file = new File(filename);
		
		if (!file.exists()) {
			return false;
		} else {
			
			if (file.isDirectory()) {
				
				// remove all files and folders under this directory
				String[] fileList = file.list();
				
				for (int i = 0; i < fileList.length; i++) {
					
					File element = new File(filename + File.separator + fileList[i]);
					
					if (element.isDirectory()) {
						if (!delete(filename + File.separator + fileList[i])) {
							return false;
						}
					} else {
						element.delete();						
					}
				}
				
				// now delete the directory
				file.delete();
				
			} else {
				file.delete();					// delete file if filename is a file
			}

			return true;
		}
	}
	
	/**
	 * For a single file, an existing target under PRESERVE gives false. Inside a directory copy,
	 * such files are skipped and copying continues. The first failing entry stops the walk with
	 * false, leaving earlier copies in place.
	 */
	public static boolean copy(String from, String to, int operation) {

		File fromFile = new File(from);
		
		if (!fromFile.exists()) {
			
			// nothing to copy from
			return false;
			
		} else {
			
			if (fromFile.isDirectory()) {
				
				// ensurePath never creates the last segment, so the dummy "s" makes it create the
				// target directory itself; the backslash works anywhere because ensurePath splits
				// on both / and \.
				ensurePath(to + "\\" + "s");
			
				String[] fromFileList = fromFile.list();
				
				if (fromFileList.length < 1) {
					return true;
				}
				
				for (int i = 0; i < fromFileList.length; i++) {
					
					File element = new File(from + File.separator + fromFileList[i]);
					
					if (element.isDirectory()) {
						
						if (!copy(from + File.separator + fromFileList[i], to + File.separator + fromFileList[i], operation)) {
							return false;
						}
						
						
					} else {
						
						String fFile = from + File.separator + fromFileList[i];
						String tFile = to + File.separator + fromFileList[i];

						if (fileSystemService.fileExists(tFile)) {
							if (operation == PRESERVE) continue;
							if ((operation == REPLACE) && (!delete(tFile))) {
								return false;
							}
						}
						
						// copy file
						if (!copyFile(fFile, tFile)) {
							return false;
						}
						
					}
					
				}
				
				
			} else {
			
				// from is a file
				
				if (fileSystemService.fileExists(to)) {
					if (operation == PRESERVE) return false;
					if ((operation == REPLACE) && (!delete(to))) {
						return false;
					}
				}

				if (!copyFile(from, to)) {
					return false;
				}
			}
			
			
		}
		
		return true;
	}
	
	/**
	 * Replace any invalid character in a fileName with a given character or space if no character
	 * is given.
	 */
	public static String ensureValidFileName(String szFileName, Character cReplaceChar) {
	
		// must provide a replacement character! Use the default if null. 
		if (cReplaceChar == null) {
			cReplaceChar = fileSystemService.DEFAULT_REPLACE_CHAR;
		}
		
		int iSize = fileSystemService.INVALID_CHARACTERS.length;
		
		String szValidFileName = new String();
		
		// store all our invalid characters...the Vector has a contains method!
		Vector v = new Vector();
		int i = 0;
		
		for (i = 0; i < iSize; i++) {
			v.addElement(fileSystemService.INVALID_CHARACTERS[i]);
		}
		
		int iLength = szFileName.length();
		
		// With the default replacement, "a:b?.txt" becomes "a b .txt"; an empty name gives an
		// empty string.
		for (i = 0; i < iLength; i++) {
			Character c = new Character(szFileName.charAt(i));

			if (v.contains(c)) {
				// replace
				szValidFileName += cReplaceChar;
			} else {
				szValidFileName += c.charValue();
			}
			
		}
		
		return szValidFileName;
	}
		
	public static boolean renameTo(String szFrom, String szTo) {
		
		File fileFrom = new File(szFrom);
		File fileTo = new File(szTo);
		
		return fileFrom.renameTo(fileTo);
	}
	
	/**
	 * A missing or empty file yields a zero-length array, because the length is 0 and opening the
	 * stream then throws, which is caught and printed. On any other exception, the array is
	 * returned as filled so far.
	 */
	public static byte[] openBinFile(String fileName) {
		if(isRemoteUNC(fileName)) {
		  return openBinFileUNC(fileName);	
		}
		
		byte[] convertedData = new byte[0];
		
		int count=0;
		try{			
			File fileOpen = new File(fileName);
			count = (int) fileOpen.length();
			convertedData = new byte[count];
			
			BufferedInputStream filedata = new BufferedInputStream (new FileInputStream(fileOpen), count);
			int buff1 = 0;
			Integer buff2 = new Integer(0);
			for(int i=0; i<count; i++){
			  buff1 = filedata.read();
			  buff2 = new Integer(buff1);
			  convertedData[i] = buff2.byteValue();									
			}
			filedata.close();

		}catch(Exception e){System.out.println(e);}
		  catch(Error err){ System.out.println(err); err.printStackTrace(System.out);}
	    return convertedData;
	}
		
	public static int fileLength(String fileLocation){
		if (isRemoteUNC(fileLocation)) return fileLengthUNC(fileLocation);
		return (int) new File(fileLocation).length();
	}
	
	public static void ensurePath(String fileLocation){
		if (isRemoteUNC(fileLocation)){
		  ensurePathUNC(fileLocation);
		  return;
		}
		// Splits on / and \ and rebuilds with the platform separator, creating missing directories
		// but never the last segment. The first pass joins two segments, so /x/y/file.txt checks
		// /x/y, and a path with fewer than three segments creates nothing.
		StringTokenizer st = new StringTokenizer(fileLocation, "/\\");
		
		int i = st.countTokens();
		StringBuffer pathSegment = new StringBuffer(fileLocation.startsWith("/") ? "/" : "");
		for (int j=0; j<i-2; j++){
			if (j != 0){
				pathSegment.append(fileSeperator);
				pathSegment.append(st.nextToken());
			}else{
				pathSegment.append(st.nextToken());
				pathSegment.append(fileSeperator);
				pathSegment.append(st.nextToken());
			}
			if (!checkPath(pathSegment.toString())){
				createPath(pathSegment.toString());
			} 
		}
	}

	// Returns TRUE if the requested path exists.
	public static boolean checkPath(String pathSeg){
	   File directoryMake = new File(pathSeg);
	   return directoryMake.exists();
	}
	// Creates path(s) as necessary.  
	// Returns TRUE on success or false on failure
	public static boolean createPath(String pathSeg){
	   File directoryMake = new File(pathSeg);
	   // mkdirs also returns false for an existing directory; ensurePath calls it only after
	   // checkPath found nothing.
	   return directoryMake.mkdirs();
	}
	
/**
 * Returns names, not full paths, of the immediate subdirectories; a non-directory argument throws
 * IllegalArgumentException.
 */
public static Vector getDirectoryList(String szDirectory) {
		
		File dir = new File(szDirectory);
		
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("FileSystemService.getDirectoryList(): no such directory, " + szDirectory);
		}

		Vector dirList = new Vector();
		File cwd = dir;
		
		String[] entries = cwd.list();
		for (int i=0; i<entries.length; i++) {
			
			dir = new File(szDirectory + fileSystemService.FILE_SEPARATOR + entries[i]);
			if (dir.isDirectory()) {
				dirList.addElement(entries[i]);
			}
		}
		
		return dirList;
	}
	
public static Vector getFileList(String szDirectory) {
		
		File file = new File(szDirectory);
		
		if (!file.isDirectory()) {
			throw new IllegalArgumentException("FileSystemService.getDirectoryList(): no such directory, " + szDirectory);
		}

		Vector fileList = new Vector();
		File cwd = file;
		
		String[] entries = cwd.list();
		for (int i=0; i<entries.length; i++) {
			
			file = new File(szDirectory + fileSystemService.FILE_SEPARATOR + entries[i]);
			if (!file.isDirectory()) {
				fileList.addElement(entries[i]);
			}
		}
		
		return fileList;
	}
	
	public static boolean fileExists(String file) {
		if (isRemoteUNC(file))return fileExistsUNC(file);
		File fileTest = new File(file);
		return fileTest.exists();
	} // fileExists //

    /**
     * For a remote path, true is returned whatever the native write does. Locally, the array
     * replaces any existing file, and only an IOException gives false.
     */
    public static boolean writeBinFile(String path, String fileName, byte[] data){
        if (isRemoteUNC(path)){
			writeBinFileUNC(path, fileName, data);
			return true;
		}
		try{
		  File fileSave = new File(path, fileName);								
				FileOutputStream outdata = new FileOutputStream(fileSave);
				int lengthOfData = data.length;					   

		  outdata.write(data, 0, lengthOfData);
		  outdata.close();
		}catch (IOException e){
		  return false;
		}
		return true;
	}
	
	/**
	 * Content comes first and the target second. A remote target is split after the last platform
	 * separator; if none lies past the first character, nothing is written. Locally, the platform
	 * default encoding is used and errors are only printed.
	 */
	public static void writeFile(String file, String fileLocation) {
		if (isRemoteUNC(fileLocation)){
			int loc = fileLocation.lastIndexOf(fileSeperator);
			if (loc > 0){
		      String path = fileLocation.substring(0,loc+1);
		      String filename = fileLocation.substring(loc+1);
		      writeBinFileUNC(path, filename, file.getBytes());
		    }
		    return;
		  }
		try{
		  File fileSave = new File(fileLocation);								
				// BufferedWriter rejects a size of 0, so an empty string still gets a buffer of 1.
				BufferedWriter outdata = new BufferedWriter(new FileWriter(fileSave), Math.max(1, file.length()));
		  outdata.write(file, 0, file.length());
		  outdata.close();
		}catch (IOException e){
		  System.out.println(e);
		}
		catch(Error err){ System.out.println(err); err.printStackTrace(System.out);}				  
	}
	
	/**
	 * The name must contain / or \ and is split after the last one, so C:\out\a.bin gives path
	 * C:\out and name a.bin.
	 */
	public static boolean writeBinFile(String fileName, byte[] data){		
		int pos = fileName.replace('\\', '/').lastIndexOf('/');
		String path=fileName.substring(0, pos);
		String name=fileName.substring(pos+1);
		return writeBinFile(path, name, data);
	}
	
	/**
	 * If either side is remote, native code does the whole copy. Locally, exactly File.length()
	 * bytes are copied one at a time, overwriting the target, and an IOException gives false.
	 */
	public static boolean copyFile(String fileName, String fileNameTo){
		if (isRemoteUNC(fileName) || isRemoteUNC(fileNameTo)){
			return copyFileUNC(fileName, fileNameTo);
		}			
		
		try{
		  File fileCopy = new File(fileName);
		  File fileCopyTo = new File(fileNameTo);
		  BufferedInputStream indata = new BufferedInputStream (new FileInputStream(fileCopy));
		  
		  BufferedOutputStream outdata = new BufferedOutputStream(new FileOutputStream(fileCopyTo));				
		  int c;
		  long size = fileCopy.length();
		  for(int k=0; k<size; k++){
			  c = indata.read(); 
			  outdata.write(c);
		  }// end for
		  indata.close();
		  outdata.close();
		  
		  fileCopy = null;
		  fileCopyTo = null;
		  return true;
		}catch (java.io.IOException e){
		  System.out.println("Problem with copy");
		  return false;				          
		}
	}
	
	/**
	 * A missing local file returns the text "<path> : notfound" rather than null. Lines are
	 * rejoined with the platform separator, so "a\r\nb" reads as "a" + endl + "b" + endl. On an
	 * IOException, the lines read so far are returned.
	 */
	public static String getFile(String fileLocation){
		if (isRemoteUNC(fileLocation))return new String(openBinFileUNC(fileLocation));
        
		StringBuffer data = new StringBuffer("");

		// Doesn't exist so we cannot show it.
		if(!fileExists(fileLocation))
			return(fileLocation+" : notfound");
		
		try{
	      BufferedReader counter = new BufferedReader(new FileReader(new File(fileLocation)));
		  String line;
		  for(line = counter.readLine(); line!=null; line = counter.readLine()){
       	    data.append(line);
 		    data.append(endl);
        }
        counter.close();
	  }catch (IOException e){
  	  System.out.println("Inside fileSystemService");
  	  System.out.println(e);
  	  }
      catch(Error err){ System.out.println(err); err.printStackTrace(System.out);}				            	
      return data.toString();     			
	}
	
	/**
	 * True whenever the file existed, whatever File.delete reports; unlike delete, it does not
	 * empty a directory first.
	 */
	public static boolean deleteFile(String fileName){
		if(isRemoteUNC(fileName))return deleteFileUNC(fileName);
		File fileDelete = new File(fileName);
		
		if(fileDelete.exists()){
			fileDelete.delete();
			return true;
		}
				
		return false;				        
	}
	
	public static void ensurePathGone(String workDir, String fileLocation){
		if (isRemoteUNC(workDir)){
			ensurePathGoneUNC(workDir, fileLocation);
		}else{
			ensurePathGone0(workDir, fileLocation);
		}
	}
	/**
	 * With workDir /w and a/b/c.txt, the file is removed, then /w/a/b if empty, then the call for
	 * a/b tries /w/a. The call for a has no separator and stops, so workDir itself stays. Only the
	 * platform separator counts when walking up.
	 */
	public static void ensurePathGone0(String workDir, String fileLocation){
		    fileLocation = removeExtraSeparators(fileLocation);
			File kill = new File(workDir + File.separator + fileLocation);
						
			if (kill.isDirectory()){
				String[] childList = kill.list();
				int len = childList.length;		
				for(int i = 0; i < len; i++){
					File childListFile = new File(childList[i]);
					ensurePathGone0(kill.getPath(), childListFile.getName());
				}				
			}
			kill.delete();		
			
			// the parent folders go as well, while they are empty (delete removes no folder that holds anything)
			if (fileLocation.indexOf(File.separator) != -1 && kill.getParentFile().delete()) {
				ensurePathGone0(workDir, fileLocation.substring(0, fileLocation.lastIndexOf(File.separator)));
			}
	}
	
	/**
	 * Strips at most one leading and one trailing / or \, so "/a/b/" gives "a/b" and "//a" gives
	 * "/a".
	 */
	public static String removeExtraSeparators(String value)
	{
		String retVal;
		
		if (value.startsWith("\\") || value.startsWith("/"))
			retVal = value.substring(1);
		else
			retVal = value;
	
		if (retVal.endsWith("\\") || retVal.endsWith("/"))
			retVal = retVal.substring(0, retVal.length() - 1);
			
		return retVal;
	}
	
	/**
	 * Either slash style is accepted, so //srv/share/f gives host srv, and the host comparison is
	 * case-sensitive. A missing separator after the host, or a failure to get the local name,
	 * gives false. A true result comes only after loadLibrary returned, so the native methods are
	 * available.
	 */
	public static boolean isRemoteUNC(String filename){
		filename = filename.replace('/','\\');
		
		if (filename.startsWith("\\\\")){
			try{
				int loc = filename.indexOf(92,3);
				// the host name starts right after the leading "\\"
				String host = filename.substring(2, loc);
				if (computerName == null){
					computerName = InetAddress.getLocalHost().getHostName();
				}
				if (host.equals(computerName)){
					return false;
				};
				loadLibrary();
				return true;
			}catch (Exception e){
				return false;
			}
		}else{
			return false;
		}
	}

	private static boolean libraryLoaded = false;	
	/**
	 * The second flag check inside the lock stops concurrent first callers from loading twice. If
	 * System.loadLibrary fails, fileSystemService.dll is loaded from the working directory or else
	 * from WEB-INF/classes under the document directory. If that fails too, the Error propagates
	 * and the flag stays false.
	 */
	private static void loadLibrary(){
		if (libraryLoaded) return;
		synchronized(fileSystemService.class){
			if (libraryLoaded) return;
			try{
				System.loadLibrary("com/bravoria/utilities/fileSystemService");
			}catch (Error e){
			    File file = null;
		        String libraryDir = "";
		        try
		        {			      
 	        file = new File("./fileSystemService.dll");
            if (!file.exists())
              file = new File(WPFMain.getInstance().getDocDir()+"WEB-INF/classes/fileSystemService.dll");
            if (file != null)
              libraryDir = file.getCanonicalPath();
		        }
		        catch(Exception ex)
		        {
		        }
			  System.load(libraryDir);
			}
			libraryLoaded = true;
		}
	}
		
	/**
	 * Implemented in the native library; each is reached only after isRemoteUNC returned true for
	 * the path being handled.
	 */
	private static native void ensurePathGoneUNC(String workDir, String fileLocation);
	private static native boolean deleteFileUNC(String fileName);
	private static native byte[] openBinFileUNC(String fileName);
	private static native int fileLengthUNC(String fileLocation);
	private static native void ensurePathUNC(String fileLocation);
	private static native boolean fileExistsUNC(String file);
	private static native void	writeBinFileUNC(String path, String fileName, byte[] data);
	private static native boolean copyFileUNC(String fileName, String fileNameTo);
}
