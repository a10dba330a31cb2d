/*
 * Holds a base directory and a full path that are fixed at construction and can only be read
 * afterwards.
 */
package com.bravoria.soda.utilities;

public class FileLocation {

	private String baseDir = null;
	private String path = null;

	public FileLocation(String baseDirectory, String fullpath) {
		baseDir = baseDirectory;
		path = fullpath;
	}

	public String getBaseDirectory() {
		return baseDir;
	}

	public String getPath() {
		return path;
	}

}
