/*
 * Vendor SQL settings for Cloudscape: properties are loaded once per instance from a fixed path
 * through Misc.loadProperties, and the date and privilege fragments are returned as SQL text.
 */
package com.bravoria.pjc.persist;

import com.catapulse.memsvc.impl.util.Misc;
import com.catapulse.memsvc.impl.vendor.SQLFactory;

import java.util.Properties;

public class CloudscapeSQLFactory implements SQLFactory { 
  private static String PROPS_FILE = "/memsvc/sql/cloudscape.properties";
  private Properties props;
  
  public CloudscapeSQLFactory() {
    props = Misc.loadProperties(PROPS_FILE);
  } 

  public String getCurrentSystemDateFunction() {
    return "CURRENT DATE";
  } 

  public String getPrivilegeSql(int id) {
    // For id 3 this yields SUM(CAST(SUBSTR(cata_privileges, 3, 1) as integer)) AS priv3, summing
    // the third character as a number.
    StringBuffer sb = new StringBuffer("SUM(CAST(SUBSTR(cata_privileges, ").append(id);
    sb.append(", 1) as integer)) AS priv").append(id);
    return sb.toString();
  } 

  public java.util.Properties getProperties() {
    return props;
  } 
}
