package com.bravoria.soda.managedcontent;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.PersonKey;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.servicecontroller.ProjectTreeSecurityHandler;

import org.xml.sax.SAXException;

/**
 * Parse handler that copies the SoDA credentials and the parent descriptor ID onto every outline
 * descriptor.
 */
public class SodaTreeSecurityHandler extends ProjectTreeSecurityHandler
{
  private       String                                        username =      null;
  private       String                                        password =      null;
  private       String                                        parentDescriptorID =      null;


  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  public void endElement(String namespaceURL, String localName, String qname) throws SAXException
  {
    try
    {
      if ( qname.equals("outline") )
      {
        // Runs before super.endElement, so the properties are set before the superclass handles
        // the closing outline.
        Descriptor  descriptor =  (Descriptor)getStack().peek();

        // Null fields are skipped, so any value the descriptor already has is kept.
        if ( username != null )
        {
          descriptor.setProperty("soda_username", username);
        } // end if
        if ( password != null )
        {
          descriptor.setProperty("soda_password", password);
        } // end if
        if ( parentDescriptorID != null )
        {
          descriptor.setProperty("soda_parent_descriptorid", parentDescriptorID);
        } // end if
        // Set on every outline, whatever the other fields hold.
        descriptor.setProperty("soda_report_no_refresh", "soda_report_no_refresh");
      } // end if
    } // end try
    catch(Throwable e)
    {
      // Only the message is kept; the original exception's type and stack are lost.
      throw new SAXException(e.getMessage()); 
    } // end catch

    super.endElement(namespaceURL,localName,qname);
  }

  /**
   * personKey goes straight to the superclass; SodaContentManager passes null for it.
   */
  public                        SodaTreeSecurityHandler(AccessControlManager      accessMgr,
                                                          PersonKey                 personKey,
                                                          String                    user,
                                                          String                    pass,
                                                          String                    parentDescID)
  {
    super(accessMgr, personKey);
    
    username =                  user;
    password =                  pass;
    parentDescriptorID =        parentDescID;
  }

  /**
   *  This method sets the user that is written to the outline descriptors.
   *
   * @param user   - the user to be set
   */
  public void setUsername (String user)
  {
    username =   user;
  }

  /**
   *  This method sets the password that is written to the outline descriptors.
   *
   * @param pass   - the password to be set
   */
  public void setPassword (String pass)
  {
    password =   pass;
  }

  /**
   *  This method gets the user that is written to the outline descriptors.
   *
   * @return user,     the user value.
   */
  public String getUsername ()
  {
    return username;
  }

  /**
   *  This method gets the password that is written to the outline descriptors.
   *
   * @return                        password, the password value.
   */
  public String getPassword ()
  {
    return password;
  }
}
