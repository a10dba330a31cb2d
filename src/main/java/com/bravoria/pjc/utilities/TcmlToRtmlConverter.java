package com.bravoria.pjc.utilities;

/**
 * This class is used to convert TCML tree to show on the Explorer page
 * using RTML API.
 * 
 */



public class TcmlToRtmlConverter extends TcmlToRtmlConverterBase {
	/**
	 * For example, "a:b:c" gives "/projectconsole/pjc/Icons/a/b.gif". An ID with fewer than two
	 * colons makes substring throw.
	 */
	public String convertArtifactIDToImage(String artifactID, String username, String password) {

		// The icon path is built from the first two colon-separated parts of the artifact ID.
		int loc = artifactID.indexOf(":");
		loc = artifactID.indexOf(":",loc+1);
		String adapter_and_artifactType = artifactID.substring(0,loc).replace(':','/');
		return "/projectconsole/pjc/Icons/" + adapter_and_artifactType + ".gif";		
	}

	public String ensureValidImage(String image, String artifactID, String username, String password){
		// Paths already containing "/pjc/Icons/" pass through unchanged. Otherwise, "x.gif"
		// becomes "/projectconsole/pjc/Icons/x.gif".
		if(image.indexOf("/pjc/Icons/") < 0)
			return "/projectconsole/pjc/Icons/" + image;
		else
			return image;
	}
}
