/*
 * Turns a descriptor's staged TCML file into a generated RTML tree file, and removes generated
 * content when a descriptor is deleted or its SoDA settings change. addContent reads
 * "<location>.xml" under the content base directory, wraps it in a tcml root, converts it with a
 * security handler that stamps credentials and the parent ID onto each outline, then writes
 * "<location>.rtml" and deletes the xml. A static stack shared by every instance marks conversions
 * in progress, and isProcessing reports it. removeContent compares old and new descriptor values
 * held in a ChangedContentContainer to decide whether to delete the descriptor's generated
 * directory.
 */
package com.bravoria.soda.managedcontent;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.utilities.ChangedContentContainer;
import com.bravoria.pjc.utilities.descriptor.DescriptorManagement;
import com.bravoria.pjc.utilities.lookup.StringLookup;
import com.bravoria.soda.SodaConstants;
import com.bravoria.soda.agent.AgentManager;
import com.bravoria.soda.utilities.FileLocation;
import com.bravoria.soda.utilities.SodaAutomatedGenerator;
import com.bravoria.soda.utilities.SodaTcmlToRtmlConverter;
import com.bravoria.soda.utilities.fileLocator;
import com.bravoria.utilities.fileSystemService;

import java.util.Stack;

public class SodaContentManager implements IContentManager, SodaConstants
{
  private                   String contentBaseDir = null;
  private static            String TCML_HEADER="<?xml version=\"1.0\" encoding=\"UTF-8\"?><tcml>";
  private static            String TCML_FOOTER="</tcml>";
  /**
   * Static, so one marker stack is shared by all instances; its depth is the number of addContent
   * calls currently between push and pop.
   */
  private static					 Stack	stack = new Stack();
  
  public SodaContentManager(String contentBaseDirectory)
  {
    contentBaseDir =                        contentBaseDirectory;
  }

  public void                       setAgentManager(AgentManager agentManager)
  {
    SodaTcmlToRtmlConverter.setAgentManager(agentManager);
  }

  public boolean                    addContent(Object content, String sessionID)
  {
    if ( !(content instanceof Descriptor) )
    {
      return(false);
    } // end if

    // Paired with the pop in the finally block, so isProcessing reports true for the whole
    // conversion, including when it fails.
    stack.push(new Object());
    Descriptor  descriptor =   (Descriptor)content;
    String      fileLocation = descriptor.getProperty("soda_filelocation");
    String      user	=		descriptor.getProperty("soda_username");
    String      pass	=		descriptor.getProperty("soda_password");

    try
    {
      // Paths are built by plain concatenation, so "/content/" plus "rep1" gives
      // "/content/rep1.xml". If that file is missing, the tree is only the header and footer, an
      // empty tcml element.
      StringBuffer  tcmlTree =  new StringBuffer(TCML_HEADER);

      if ( fileSystemService.fileExists(contentBaseDir +
                                        fileLocation +
                                        ".xml") )
      {
        tcmlTree.append(fileSystemService.getFile(contentBaseDir +
                                                  fileLocation +
                                                  ".xml"));
      } // end if

      tcmlTree.append(TCML_FOOTER);

      SodaTcmlToRtmlConverter      tc =	new SodaTcmlToRtmlConverter();

      tc.setContentDirectory(contentBaseDir);

      // The descriptor's ID is passed as the parent ID, so every outline descriptor created during
      // the conversion gets soda_parent_descriptorid, soda_username and soda_password copied from
      // this descriptor.
      tc.process(new SodaTreeSecurityHandler(DescriptorManagement.getAccessControlManager(), null, user, pass, descriptor.getID()),
                    tcmlTree.toString(),
                      true,
                        false);

      // The head tells consumers that the converted tree is a new branch under this descriptor.
      StringBuffer  tree =  new StringBuffer("<rtml><head><property name='ParentID' value='" +
                                             descriptor.getID() +
                                             "'> </property> <property name='EventName' value='ADDBRANCH'></property>" +
                                             "<property name='Publisher' value='TREE'></property></head>");

      tree.append(tc.getTree());
      tree.append("</rtml>");

      fileSystemService.writeFile(tree.toString(),  contentBaseDir +
                                                    fileLocation +
                                                    ".rtml");

      // The xml is deleted only after the rtml write succeeds; if the write throws, the catch
      // below skips this, so the source stays for a later attempt.
      fileSystemService.deleteFile(contentBaseDir +
                                   fileLocation +
                                   ".xml");

      // Any value, even an empty one, enables automated generation; only a missing property skips
      // it.
      if ( descriptor.getProperty("SODA_AUTOGENERATION_FLAG") != null )
      {
        SodaAutomatedGenerator.processRTML(tree.toString(), true);
      } // end if
    } // end try
    catch(Throwable e)
    {
      // Failures are printed and swallowed, so the method still returns true; false comes only
      // from non-Descriptor content.
      e.printStackTrace();
    } // end catch
    finally
    {
      // always release the processing marker, even when conversion fails
      stack.pop();
    } // end finally

    return(true);
  } // end addContent(...)


	/**
	 * Read as a static flag, so callers can check for a conversion in progress without holding a
	 * manager instance.
	 */
	public static boolean isProcessing()
	{
		return(!stack.empty());
	}

  public boolean                    removeContent(String cause, Object contentLocator)
  {
    
    if (contentLocator == null) return false;
    
    if (!(contentLocator instanceof ChangedContentContainer))
    	return false;
    
    				// This holds the previous values of the descriptor.
    				ChangedContentContainer ccc = (ChangedContentContainer)contentLocator;
    				
    				// These the descriptor properties we'll compare with here
    				String OldDataSource = ccc.get("soda_data_source");
    				// Old values come from the container, new values from the descriptor as it is
    				// now.
    				String OldTemplate = ccc.get("soda_template");
    				String OldUsername = ccc.get("soda_username");
    				String OldPassword = ccc.get("soda_password");
    				
    				// This is the actual descriptor we were asked to modify
    				Descriptor affectedDescriptor = ccc.getDescriptor();
    				
    				// These are the new descriptor properties
    				String newDataSource = affectedDescriptor.getProperty("soda_data_source");
    				String newTemplate = affectedDescriptor.getProperty("soda_template");
    				String newUsername = affectedDescriptor.getProperty("soda_username");
    				String newPassword = affectedDescriptor.getProperty("soda_password");
    				
    				// baseDir is the descriptor's generated location, relative to contentBaseDir.
    				FileLocation fLoc = fileLocator.testFileLocation(affectedDescriptor);
    				String baseDir = fLoc.getBaseDirectory();
    	

    // The generated directory is removed when the descriptor is deleted or when any of the four
    // SoDA properties changed. compare treats two nulls as equal, so a property absent before and
    // after does not trigger removal.
    if(cause.equals("PJC_VALUE_DESCRIPTOR_DELETED") || 
       	!compare(OldDataSource, newDataSource) ||
       	!compare(OldTemplate, newTemplate) ||
       	!compare(OldUsername, newUsername) ||
       	!compare(OldPassword, newPassword) )
    {
      fileSystemService.ensurePathGone(contentBaseDir, baseDir);
    }
    // Cached file locations under baseDir are purged on every call that gets this far, whether or
    // not the directory was removed.
    StringLookup fileLookup = StringLookup.getInstance("DESCRIPTOR_FILELOCATION");
    fileLookup.purgeEntries(baseDir);
    
    
    return(true);
  }
  
	/**
	 * Null-safe equality: both null gives true, exactly one null gives false, otherwise
	 * String.equals decides.
	 */
	private boolean compare(String a, String b)
	{
		if (a == null)
		{
			if (b == null)
				return true;
			else
				return false;
		}
		else // a is not null 
			if (b != null)
				return a.equals(b);
			else
				return false; // a not null, b null = false
	}
  
} // end SodaContentManager
