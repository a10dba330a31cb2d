/*
 * Serves an admin request for adding a child node to a browser tree, writing its reply straight to
 * the response writer and, for some actions, naming an XSL stylesheet to render it. handleRequest
 * first checks the license and, for public nodes, membership in the org admin group, then branches
 * on ACTION. DISPLAY and MODIFYSECURITY build XML from the parent node's users and groups. SAVE
 * gathers request parameters into a map that PJCServiceController.addNodeToTree consumes, and
 * wraps the returned node markup in an rtml REPLACEBRANCH envelope. getUserXml, getGroupXml and
 * replaceWithEntities are the shared XML builders, and the two getUnselected methods subtract a
 * node's members from the full lists.
 */
package com.bravoria.pjc.usecase;

import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.Group;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.agent.AgentRegistry;
import com.bravoria.pjc.exception.LicenseException;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.servicecontroller.PJCLicenseManager;
import com.bravoria.pjc.servicecontroller.PJCServiceController;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SessionManager;
import com.bravoria.utilities.stringUtilities;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;
import com.bravoria.wpf.util.NetUtil;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class writes its result string directly back to the browser.
 *
 * <p>
 * List of params:</p>
 *
 * <ol>
 *   <li><code>ACTION</code> = Defines the action that is to occur. Valid values include:
 *   <ol>
 *     <li><code>DISPLAY</code> = The string returned contains the parent node, its status,
 *         its users/groups and the registered report servers.</li>
 *     <li><code>MODIFYSECURITY</code> = The string returned contains the xml required
 *         to populate the <code>admin_treenode_addgroupuser.xsl</code> stylesheet so that
 *         users/groups can be changed for the 'new' node which is being added to the browser tree.</li>
 *     <li><code>SAVE</code> = Adds the new node to the tree and returns the rtml for the
 *         replaced branch.</li>
 *   </ol></li>
 * </ol>
 */
public class AddNodeToTreeUseCaseHandler extends DefaultUseCaseHandler {

    /**
     * Points at the SecurityServices logger, so this handler's messages go wherever that logger
     * writes.
     */
    public static Logger
        logger = SecurityServices.logger;

    /**
     * Handles all the processing for adding a node to the tree.
     *
     *
     * Business Logic:
     *
     * <ol>
     *   <li>Checks the license and, for public nodes, that the user is an org administrator
     *   <li>Gets all of the report servers in the agent registry
     *   <li>Gets all of the security elements that need to be displayed in the UI
     *   <li>Builds the resulting xml for the requested action
     * </ol>
     *
     * @see com.bravoria.pjc.usecase.AddNodeToTreeUseCaseHandler#getGroupXml(Iterator)
     * @see com.bravoria.pjc.usecase.AddNodeToTreeUseCaseHandler#getUserXml(Iterator)
     */
    public
    IUseCaseResponse
    handleRequest(IUseCaseRequest useCaseRequest) throws
    UseCaseException {
        logger.debug("AddNodeToTreeUseCaseHandler",
                       "handleRequest(IUseCaseRequest useCaseRequest)",
                       "Entering the handleRequest -AddNodeToTreeUseCaseHandler");
        // The base handler supplies the response whose writer carries every reply below; each
        // early exit clears the XSL URI so its text reaches the browser without a stylesheet.
        IUseCaseResponse response = super.handleRequest(useCaseRequest);
        String result ="";
        IHttpRequest request = useCaseRequest.getHttpRequest();
        PrintWriter pw = response.getHttpResponse().getPrintWriter();
        response.getHttpResponse().setContentType("text/html");

        ISessionManager aSessionManager =  SessionManager.getInstance();
        // The session in the PROJECTEXPLORER context supplies the security context used for the
        // license check, the admin check and addNodeToTree.
        ISession aSession = aSessionManager.getSession( useCaseRequest.getSessionId(),  ContextID.PROJECTEXPLORER);

        String sRemoteAddr = "";
        try
        {
        	// If the address cannot be read, the empty string is passed on to the license check.
        	sRemoteAddr = request.getRemoteAddr();
        } catch (Exception ex)
        {}

        //Check license
        try
        {
        	result = PJCLicenseManager.getInstance().checkLicense(aSession, sRemoteAddr);
        	// The license manager can report failure through the returned text as well as by
        	// exception; any result containing "Error" is sent to the browser as is and ends the
        	// request.
        	if (result.indexOf("Error") >= 0)
        	{
        		 response.setXslUri("");
          		 pw.println(result);
           		 pw.flush();
           		 pw.close();
          		 return response;
        	}
        } catch (LicenseException le)
        {
           response.setXslUri("");
           pw.println("License Exception occurred. " + "Make sure you have the proper licensing setup. ERROR:" + le.getMessage());
           pw.flush();
           pw.close();
           return response;
        }

        // From here on, any exception lands in the two catch blocks at the end, including a
        // NullPointerException when ACTION or NODESTATUS is absent from the request.
        try {
          SecurityContext secCon = aSession.getSecurityContext();
          CataPrincipal aPrincipal = secCon.getPrincipal();

          PJCServiceController svc = (PJCServiceController) PJCServiceController.getInstance();
          String action = request.getParameter("ACTION");
          String nodeStatus = request.getParameter("NODESTATUS");

          // Only nodes whose status is exactly "public" require the caller to be in the org admin
          // group; every other status skips this check.
          if(nodeStatus.equals("public")) {
            AuthorizationManager authMgr = MembershipServicesFactory.getInstance().getAuthorizationManager(secCon);
            if (!authMgr.isPrincipalInGroup(aPrincipal.getPersonKey(), SecurityServices.getInstance().getPJCOrgAdminGroup().getKey() )) {
               response.setXslUri("");
               pw.println("User is not authorized to perform this action");
               pw.flush();
               pw.close();
               return response;
            }
          }
          String nodeType = request.getParameter("nodetype");
          String parentNodeId = request.getParameter("PARENTNODEID");
          // DISPLAY and MODIFYSECURITY parse parentNodeId as a BigDecimal, so a non-numeric id
          // throws NumberFormatException, which the generic catch handles.
          if (action.equals("DISPLAY")) {

             // Each registry entry is cast to String and wrapped in its own reportServer element,
             // so an empty registry adds nothing.
             Enumeration szEnum = com.bravoria.pjc.agent.AgentRegistry.entries();
             StringBuffer reportServerList = new StringBuffer("");
             while(szEnum.hasMoreElements()){
                 reportServerList.append("<reportServer>");
                 reportServerList.append((String)szEnum.nextElement());
                 reportServerList.append("</reportServer>");
             }

            ArrayList sUsers = SecurityServices.getInstance().getPrincipalList(new BigDecimal(parentNodeId));
            ArrayList sGroups = SecurityServices.getInstance().getGroupList(new BigDecimal(parentNodeId));

            String sUserXml = getUserXml(sUsers.iterator());
            String sGroupXml = getGroupXml(sGroups.iterator());

            // Gives a shape such as "<addattributes> <nodeid>5</nodeid>
            // <nodestatus>public</nodestatus>
            // <users>…</users><groups>…</groups><reportServer>…</reportServer></addattributes>";
            // the status is escaped, the node id is not. This branch sets no XSL URI itself.
            result = "<addattributes> <nodeid>" + parentNodeId + "</nodeid> <nodestatus>" + replaceWithEntities(nodeStatus) + "</nodestatus> "+
                          sUserXml + sGroupXml +
                          reportServerList.toString()+
                          "</addattributes>" ;

         logger.debug("AddNodeToTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)",
                         result);

          } else if (action.equals("MODIFYSECURITY")) {

            // The full user and group lists are the pool from which the parent node's current
            // members are removed to form the unselected choices.
            ArrayList users = SecurityServices.getInstance().getPrincipalList();
            ArrayList groups = SecurityServices.getInstance().getGroupList();

            ArrayList sUsers = SecurityServices.getInstance().getPrincipalList(new BigDecimal(parentNodeId));
            ArrayList sGroups = SecurityServices.getInstance().getGroupList(new BigDecimal(parentNodeId));

            String sUserXml = getUserXml(sUsers.iterator());
            String sGroupXml = getGroupXml(sGroups.iterator());

            String userXml = getUnselectedUsers(sUsers, users);
            String groupXml = getUnselectedGroups(sGroups, groups);

            // The selected block comes from the parent's ACL entries through
            // getInitialGroupsAndUsers, not from the principal and group lists fetched above.
            result = "<security>"+userXml + groupXml +
                       "<selected>" + getInitialGroupsAndUsers(parentNodeId) + "</selected> </security>";
            response.setXslUri("/pjc/xsl/admin_treenode_addgroupuser.xsl");
          } else if (action.equals("SAVE")) {
            // When the service controller rejects the parent id, the request ends here, before any
            // parameters are collected or anything is added.
            if(!svc.checkNodeValidity(parentNodeId)){
               logger.severe("AddNodeToTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)",
                         "Parent node is not in a valid state to be edited.");
               response.setXslUri("");
                  pw.println("Parent node is not in a valid state to add a child.");
                  pw.flush();
                  pw.close();
                  return response;
            }
            // The map is the only carrier of node data into addNodeToTree. Its keys mostly reuse
            // the request parameter names with their case, except that the "nodetype" parameter is
            // stored under NODETYPE.
            HashMap aMap = new HashMap();
            String nodeLabel = request.getParameter("NODELABEL");
            String sortflag = request.getParameter("sortflag");
            String displayframe = request.getParameter("displayframe");

            aMap.put( (new String("PARENTNODEID")), parentNodeId);
            aMap.put( (new String("NODELABEL")), nodeLabel);
            aMap.put( (new String("NODETYPE")), nodeType);
            aMap.put( (new String("NODESTATUS")), nodeStatus);
            aMap.put( (new String("sortflag")), sortflag);
            aMap.put( (new String("displayframe")), displayframe);

            // For linked folders, a literal "null" sent by the client becomes an empty string. The
            // link URL is encoded as UTF-8 through NetUtil, and an absent IMAGEURL or LINKURL
            // parameter throws NullPointerException.
            if(nodeType.equals("linkedfolder")){
             String urlImage = request.getParameter("IMAGEURL");
             if(urlImage.equals("null"))
             urlImage="";
             aMap.put( (new String("IMAGEURL")), urlImage);
             String linkurl = request.getParameter("LINKURL");
             if(linkurl.equals("null"))
               linkurl="";
             aMap.put( (new String("LINKURL")), NetUtil.encodeUrl(linkurl, "UTF-8"));
            }

            // Report node parameters are copied without the "null" mapping; the single-argument
            // URLEncoder.encode encodes the link URL with the platform default charset.
            if(nodeType.equals("report")){
              String userId = request.getParameter("userid");
              String password = request.getParameter("passwd");
              String autogen = request.getParameter("autogen");
              String templateName = request.getParameter("TEMPLATENAME");
              String reportServer = request.getParameter("reportServer");
              String dataSource = request.getParameter("DATASOURCE");
              String urlImage = request.getParameter("IMAGEURL");
              String linkurl = request.getParameter("LINKURL");

              aMap.put( (new String("userid")), userId);
              aMap.put( (new String("passwd")), password);
              aMap.put( (new String("LINKURL")), URLEncoder.encode(linkurl));
              aMap.put( (new String("IMAGEURL")), urlImage);
              aMap.put( (new String("TEMPLATENAME")), templateName);
              aMap.put( (new String("reportServer")), reportServer);
              aMap.put( (new String("DATASOURCE")), dataSource);
              aMap.put( (new String("autogen")), autogen);
            }

            // selectedValues is a comma-separated list such as "G12,U7,G30", which yields groups
            // ["12","30"] and users ["7"].
            String selectedUsers = request.getParameter("selectedValues");
            ArrayList groups = null;
            ArrayList users = null;

            // Selected values are comma separated, groups prefixed with "G" and users with "U"
            if(selectedUsers != null && !selectedUsers.equals("")) {
               groups = new ArrayList();
               users = new ArrayList();
               StringTokenizer st = new StringTokenizer(selectedUsers, ",");
               String selected;
               int ndx=0;
               while(st.hasMoreTokens()) {
                  selected = st.nextToken();

                  // G is tested before U, and everything after the first G or U is kept, so "UG3"
                  // goes to groups as "3". A token with neither letter is dropped.
                  if((ndx = selected.indexOf("G")) >= 0) {
                     groups.add(selected.substring(ndx+1));
                  }
                  else if((ndx = selected.indexOf("U")) >= 0) {
                     users.add(selected.substring(ndx+1));
                  }
               }
            }

            // When selectedValues is absent or empty, both entries are stored as null rather than
            // as empty lists.
            aMap.put( new String("USERMAP"), users);
            aMap.put( new String("GROUPMAP"), groups);

            String nodeXml = svc.addNodeToTree(secCon, aMap);

            // The rtml head names the parent id, the REPLACEBRANCH event and the TREE publisher,
            // so the client swaps the parent's branch for the returned node markup.
            result = "<rtml> <head> <property name='ParentID' value='"+parentNodeId+"'> </property>" +
                " <property name='EventName' value='REPLACEBRANCH'></property>"+
                         " <property name='Publisher' value='TREE'> </property> </head>" + nodeXml +
                          "</rtml>";
          // The stylesheet follows the user agent: Internet Explorer gets
          // rtmlAddTreeRecursive.xsl, and every other browser gets the Netscape variant.
          if( !useCaseRequest.getHttpRequest().getUserAgent().isIE() ){
                 response.setXslUri("/pjc/xsl/rtmlAddTreeRecursive_Netscape.xsl");
           } else {
                 response.setXslUri("/pjc/xsl/rtmlAddTreeRecursive.xsl");
              }
         }
            else {
               // Any ACTION other than DISPLAY, MODIFYSECURITY or SAVE ends with a plain-text
               // message and no stylesheet.
               response.setXslUri("");
               logger.severe("AddNodeToTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)",
                         "Invalid action parameter");
                  pw.println("Invalid action parameter");
                  pw.flush();
                  pw.close();
                  return response;
          }
          pw.println(result);
        pw.flush();
        pw.close();

        } catch (NullPointerException nPe) {
        logger.severe("AddNodeToTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)",
             "A Null PointerException has occured in the AddNodeToTreeUseCaseHandler" + "**");
        // The script sends top.contentFrame to the error page. The writer is closed before the
        // exception is rethrown, so this markup is the browser's whole reply.
        result = "<html> <script language=\"javascript\"> top.contentFrame.location.href = \"/projectconsole/pjc/html/error.html\"; </script> </html>";
        response.setXslUri("");
           pw.println(result);
           pw.flush();
           pw.close();
           throw new UseCaseException(nPe.getMessage());
        } catch (Exception eXception) {
        logger.severe("AddNodeToTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)",
                         "An error occured in the handlerequest method of the AddNodeToTreeUseCaseHandler" +
                         eXception.getMessage());
        result = "<html> <script language=\"javascript\"> top.contentFrame.location.href = \"/projectconsole/pjc/html/error.html\"; </script> </html>";
        response.setXslUri("");
           pw.println(result);
           pw.flush();
           pw.close();
           throw new UseCaseException(eXception.getMessage());
        }

        logger.debug("AddNodeToTreeUseCaseHandler","handleRequest(IUseCaseRequest useCaseRequest)",
                       "Exitting.");
    return response;
  }

    /**
     * Each group becomes <group name='…' id='…'></group>. Only the name is escaped; the key id is
     * appended as is, and an empty iterator gives "<groups></groups>".
     */
    public String getGroupXml(java.util.Iterator ior) {

      StringBuffer groupStr = new StringBuffer("<groups>");

      while (ior.hasNext())
      {
        Group grp = (Group) ior.next();
        groupStr.append("<group name='");
        groupStr.append(replaceWithEntities(grp.getName()));
        groupStr.append("' ");
        groupStr.append("id='");
        groupStr.append(grp.getKey().getId());
        groupStr.append("'></group>");
      }

      groupStr.append("</groups>");

      return groupStr.toString();
    }

    // Replaces the characters that would break the XML with their entities.
    public String replaceWithEntities(String s){

      // A null or empty string is returned unchanged.
      if ( s == null || s.equals("") || s.length() == 0 )
         return s;

      //If s already contains Xml entity the replacemnet will actually cause the
      // entity to be shown to the user, so an ampersand that starts one is kept

     //Ampersand first then it does not process on the entities
     s = s.replaceAll("&(?!(amp|lt|gt|apos|quot);)", "&amp;");

     // These run after the ampersand step, so the entities they add are not escaped again. For
     // example, "a<b & c" becomes "a&lt;b &amp; c", while an existing "&lt;" is left alone.
     s = stringUtilities.replace(s, "<","&lt;");
     s = stringUtilities.replace(s, ">","&gt;");
     s = stringUtilities.replace(s, "'","&apos;");
     s = stringUtilities.replace(s, "\"","&quot;");

      return s;

    } //end replaceWithEntities

  /**
   * Each principal becomes <user name='…' login='…' id='…'></user>. The name attribute holds only
   * the first name, the name and login are escaped, and the person id is raw.
   */
  public String getUserXml(java.util.Iterator ior) {

      StringBuffer userStr = new StringBuffer("<users>");

      while (ior.hasNext())
      {
        CataPrincipal user = (CataPrincipal) ior.next();
        userStr.append("<user name='");
        userStr.append( replaceWithEntities(user.getFirstName()));
        userStr.append("' ");
        userStr.append("login='");
        userStr.append(replaceWithEntities(user.getLogin()));
        userStr.append("' ");
        userStr.append("id='");
        userStr.append(user.getPersonKey().getId());
        userStr.append("'></user>");
      }

      userStr.append("</users>");

      return userStr.toString();
    }

    /**
     * Works as a set difference on person ids. For example, if the full list has ids 1, 2 and 3
     * and the node has 2, the result holds users 1 and 3 in full-list order. A repeated id in the
     * full list is kept each time it appears.
     */
    protected String getUnselectedUsers(ArrayList sUsers, ArrayList users){
        Iterator sIor = sUsers.iterator();
        CataPrincipal user;
        ArrayList slist = new ArrayList();
        if(slist != null){
           while (sIor.hasNext())
           {
             user = (CataPrincipal) sIor.next();
             slist.add(user.getPersonKey().getId());
           }
        }

        Iterator ior = users.iterator();
        ArrayList list = new ArrayList();
        if(ior != null){
           while (ior.hasNext())
           {
             user = (CataPrincipal) ior.next();
             list.add(user.getPersonKey().getId());
           }
        }

        HashSet set = new HashSet(list);
        set.removeAll(slist);
        ArrayList finalList = new ArrayList();
        ior = users.iterator();
        while (ior.hasNext())
        {
          user = (CataPrincipal) ior.next();
          if(set.contains(user.getPersonKey().getId()))
            finalList.add(user);
        }
        return getUserXml(finalList.iterator());
    }

    /**
     * Uses the same set difference as getUnselectedUsers, keyed on group ids and rendered through
     * getGroupXml.
     */
    protected String getUnselectedGroups(ArrayList sGroups, ArrayList groups){
        Iterator sIor = sGroups.iterator();
        Group grp;
        ArrayList slist = new ArrayList();
        if(sIor != null){
           while (sIor.hasNext())
           {
             grp = (Group) sIor.next();
             slist.add(grp.getKey().getId());
           }
        }

        Iterator ior = groups.iterator();
        ArrayList list = new ArrayList();
        if(ior != null){
           while (ior.hasNext())
           {
             grp = (Group) ior.next();
             list.add(grp.getKey().getId());
           }
        }

        HashSet set = new HashSet(list);
        set.removeAll(slist);
        ArrayList finalList = new ArrayList();
        ior = groups.iterator();
        while (ior.hasNext())
        {
          grp = (Group) ior.next();
          if(set.contains(grp.getKey().getId()))
            finalList.add(grp);
        }
        return getGroupXml(finalList.iterator());
    }

 /**
  * Builds the selected users and groups from the parent node's ACL entries.
  */
 private String getInitialGroupsAndUsers(String parentNodeId)
      throws Exception
  {
    try
    {
      ArrayList users = new ArrayList();
      ArrayList groups = new ArrayList();

      java.util.Enumeration aclList = SecurityServices.getInstance().
                                                getAclList(new ResourceKey(new BigDecimal(parentNodeId)));

                while(aclList.hasMoreElements()) {
                   CataAclEntry acl = (CataAclEntry) aclList.nextElement();
                   GroupKey grpId = acl.getGroupKey();
                   PersonKey userId = acl.getPersonKey();
                   logger.debug("PJCServiceController", "addNodeToTree", "Group id is " + grpId + " and user id is " + userId);
                   // An entry with a person key whose id is above zero counts as a user. Every
                   // other entry, including one with a null person key, is looked up as a group by
                   // its group key.
                   if(userId != null && userId.getId().intValue() > 0){
                     users.add(SecurityServices.getInstance().getUser(userId).getPrincipal());
                   }
                   else{
                    groups.add(SecurityServices.getInstance().getGroup(grpId));
                 }
                }
                // Users come before groups in the combined string, matching the order of the other
                // blocks inside the security element.
                return getUserXml(users.iterator()) + getGroupXml(groups.iterator());
    }
    catch (Exception e)
    {
      // The exception is rethrown unchanged, so callers see the same failure as without the try
      // block.
      throw e;
    }
  }

}
