/*
 * Answers one web request to show, change the access of, or save a node in a tree, after a license
 * check and, for public nodes, a check that the caller belongs to the organisation admin group.
 * handleRequest reads the ACTION parameter and takes one of three paths. DISPLAY builds an
 * editattributes document from request values, the node's descriptor properties and the registered
 * report servers. MODIFYSECURITY builds a security document of the users and groups assigned to
 * the node and those not assigned. SAVE gathers parameters into a map for the service controller's
 * updateRtmlTree and wraps the returned node XML in an rtml envelope. The helper methods escape
 * text for XML and render Group and CataPrincipal collections as XML.
 */
package com.bravoria.pjc.usecase;

import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.Group;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.ElementQuery;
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
import com.bravoria.wpf.util.XmlUtil;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Holds no per-request state in fields; everything a request needs lives in local variables of
 * handleRequest, and the only field is the static logger.
 */
public class EditNodeInTreeUseCaseHandler extends DefaultUseCaseHandler {

    /**
     * Shares the security services logger, so this handler's debug and severe entries go wherever
     * that logger writes.
     */
    public static Logger logger = SecurityServices.logger;

    /**
     * Steps run in a fixed order: the base handler builds the response, then the license check,
     * then the public-node group check, then the action branch. Each early exit sets an empty XSL
     * URI, writes one message, flushes and closes the writer, and returns the response, so nothing
     * further can be written after it.
     */
    public IUseCaseResponse handleRequest( IUseCaseRequest useCaseRequest ) throws UseCaseException {
        logger.debug("EditNodeInTreeUseCaseHandler", 
                     "handleRequest(IUseCaseRequest useCaseRequest)", "Entering");
        // Holds the license check's text first and is then reused for whatever body the chosen
        // action produces.
        String result = ( "" );
        // The base handler supplies the response whose HTTP writer every path below writes to.
        IUseCaseResponse response = super.handleRequest( useCaseRequest );
        IHttpRequest request = useCaseRequest.getHttpRequest();
        PrintWriter pw = response.getHttpResponse().getPrintWriter();
        response.getHttpResponse().setContentType( "text/html" ); 
        
       //License starts 
        ISessionManager aSessionManager = SessionManager.getInstance();    
        // The session is looked up by the request's session id in the PROJECTEXPLORER context; its
        // security context is used later for the group check and the SAVE update.
        ISession aSession = aSessionManager.getSession(useCaseRequest.getSessionId(), ContextID.PROJECTEXPLORER);  
        String sRemoteAddr = "";
        // Any failure reading the remote address leaves it as an empty string and the license
        // check still runs.
        try {
            sRemoteAddr = request.getRemoteAddr();
        }
        catch (Exception ex)
        {
            // the remote address is optional for the license check
        }

        try {
            result = PJCLicenseManager.getInstance().checkLicense(aSession, sRemoteAddr);
            // The license manager reports failure through its returned text: any result containing
            // "Error" anywhere is echoed to the client as is and ends the request.
            if (result.indexOf("Error") >= 0) { // if there is an error
                response.setXslUri("");
                pw.println(result);
                pw.flush();
                pw.close();
                return response;
            }
       } catch (LicenseException le) {
            // A LicenseException ends the request the same way, with its message appended to a
            // fixed hint.
            response.setXslUri("");
            pw.println("License Exception occurred. Make sure you have the proper licensing setup. ERROR:" + le.getMessage());
            pw.flush();
            pw.close();
            return response;
       }
        //License ENDS
        try {  
            // The principal taken here is the person whose group membership is checked for public
            // nodes.
            SecurityContext secCon = aSession.getSecurityContext();
            CataPrincipal aPrincipal = secCon.getPrincipal();
            response.getHttpResponse().setContentType( "text/html" );
            PJCServiceController svc = ( PJCServiceController )
                                       PJCServiceController.getInstance();

            // NODESTATUS must be present; if it is absent, the equals call throws and the request
            // ends in the NullPointerException handler below.
            String nodeStatus = request.getParameter( "NODESTATUS" );

            // Only nodes whose status is exactly "public" need admin group membership; every other
            // status skips this check.
            if ( nodeStatus.equals( "public" ) ) {
                AuthorizationManager authMgr = MembershipServicesFactory.getInstance().
                                               getAuthorizationManager(secCon);
                // Compares the principal's person key with the key of the group that
                // SecurityServices returns as the PJC org admin group.
                if ( !(authMgr.isPrincipalInGroup( aPrincipal.getPersonKey(),
                                                  ( SecurityServices.getInstance().
                                                    getPJCOrgAdminGroup() ).
                                                  getKey() ) )) 
                { 
                    response.setXslUri( "" );
                    pw.println("User is not authorized to perform this action" );
                    pw.flush();
                    pw.close(); 
                    return response;
                }
            }

            // These four parameters are read for every action; a missing ACTION also ends in the
            // NullPointerException handler.
            String action = request.getParameter( "ACTION" );
            String nodeId =request.getParameter( "NODEID" );
            String nodeType = request.getParameter( "NODETYPE" );
            String nodeLabel = request.getParameter( "NODELABEL" );
            
            String value;

            // DISPLAY returns raw XML with no XSL URI set here, so the response keeps whatever URI
            // the base handler gave it.
            if ( action.equals( "DISPLAY" ) ) {
                System.out.println("* * * * *EditNodeInTreeUseCaseHandler:Action:   " +
                                   "DISPLAY");
                logger.debug("EditNodeInTreeUseCaseHandler", 
                             "handleRequest(IUseCaseRequest useCaseRequest)", 
                             "Locating the src descriptor");
                // The node's descriptor is located by its id with the element type fixed to
                // "soda"; its properties fill the elements below.
                ElementQuery elem = new ElementQuery();
                elem.setRequestProperty("descriptor_id", nodeId);
                elem.setRequestProperty("elementtype", "soda");
                Descriptor srcdesc = Descriptor.locateByID(elem);
                StringBuffer nodeAttributes = new StringBuffer( "" );
                nodeAttributes.append( "<nodeLabel>" );
                // Values from the request are escaped with replaceWithEntities, while descriptor
                // properties below go through XmlUtil.escape.
                nodeAttributes.append( replaceWithEntities(nodeLabel) );
                nodeAttributes.append( "</nodeLabel>" );
                nodeAttributes.append( "<nodeid>" );
                nodeAttributes.append( replaceWithEntities(nodeId) );
                nodeAttributes.append( "</nodeid>" );
                nodeAttributes.append( "<nodetype>" );
                nodeAttributes.append( replaceWithEntities(nodeType) );
                nodeAttributes.append( "</nodetype>" );
                nodeAttributes.append( "<nodestatus>" );
                nodeAttributes.append( replaceWithEntities(nodeStatus) );
                nodeAttributes.append( "</nodestatus>" );
               // Get the node's descriptor properties - template, user, passwd

                nodeAttributes.append( "<templateName>" );
                value = srcdesc.getProperty("soda_template");
                // An absent property and the literal text "null" both become an empty element, so
                // the client never shows the word null.
                if ((value==null)||(value.equals("null"))) value="";
                nodeAttributes.append( XmlUtil.escape(value));
                nodeAttributes.append( "</templateName>" );

                nodeAttributes.append( "<userid>" );
                value = srcdesc.getProperty("soda_username");
                if ((value==null)||(value.equals("null")))value="";
                nodeAttributes.append( XmlUtil.escape(value) );
                nodeAttributes.append( "</userid>" );

                // The start and end offsets of the password element are kept so that the logged
                // copy below can mask exactly that span.
                int passwordStart = nodeAttributes.length();
                nodeAttributes.append( "<password>" );
                value = srcdesc.getProperty("soda_password");
                if ((value==null)||(value.equals("null")))value="";
                nodeAttributes.append( XmlUtil.escape(value) );
                nodeAttributes.append( "</password>" );
                int passwordEnd = nodeAttributes.length();
                
                nodeAttributes.append( "<autogen>" );
                value = srcdesc.getProperty("soda_report_autogenerate");
                if ((value==null)||(value.equals("null")))value="";
                nodeAttributes.append(XmlUtil.escape(value));
                nodeAttributes.append( "</autogen>" );

                nodeAttributes.append( "<sortflag>" );
                value = srcdesc.getProperty("SODA_SORT_FLAG");
                // The sort flag defaults to "unchecked" rather than empty, matching the form's
                // checkbox value.
                if ((value==null)||(value.equals("null")))value="unchecked";
                nodeAttributes.append(XmlUtil.escape(value));
                nodeAttributes.append("</sortflag>");

                nodeAttributes.append("<selectReportServer>");
                value = srcdesc.getProperty("soda_report_server");
                if ((value==null)||(value.equals("null")))value="";
                nodeAttributes.append(XmlUtil.escape(value));
                nodeAttributes.append("</selectReportServer>");


                // get the data attributes
                nodeAttributes.append("<datasource>");
                value = srcdesc.getProperty("soda_data_source");
                if ((value==null)||(value.equals("null")))value="";
                nodeAttributes.append( XmlUtil.escape(value));
                nodeAttributes.append("</datasource>");

                nodeAttributes.append( "<linkurl>" );
                value = srcdesc.getProperty("url");
                if ((value==null)||(value.equals("null")))value="";
               
                 // The stored url is decoded before escaping; the single-argument
                 // URLDecoder.decode uses the platform default charset.
                 value=URLDecoder.decode(value);
                nodeAttributes.append( replaceWithEntities(value));
                nodeAttributes.append( "</linkurl>" );
                // These stay null for non-public nodes, and string concatenation then puts the
                // text "null" into the result in their place.
                String sUserXml = ( null );
                String sGroupXml = ( null );
              

                if ( nodeStatus.equals( "public" ) ) {

                    // The node id is parsed as a BigDecimal; a non-numeric id throws
                    // NumberFormatException, which the general handler below catches.
                    ArrayList sUsers = ( SecurityServices.getInstance().
                                         getPrincipalList(new BigDecimal(nodeId)) );
                    ArrayList sGroups = ( SecurityServices.getInstance().
                                          getGroupList(new BigDecimal(nodeId)) );
                    sUserXml = ( getUserXml( sUsers.iterator() ) );
                    sGroupXml = ( getGroupXml( sGroups.iterator() ) );
                }

                // Each registered agent entry is cast to String and written inside a reportServer
                // element without escaping.
                Enumeration szEnum = AgentRegistry.entries();
                StringBuffer reportServerList = new StringBuffer("");
                while (szEnum.hasMoreElements()) {
                   reportServerList.append("<reportServer>");
                   reportServerList.append((String)szEnum.nextElement());
                   reportServerList.append("</reportServer>");
                }                
                // The result is the node attributes, the assigned users and groups, and the report
                // server list, in that order, under one root.
                result = ( "<editattributes>" 
                         + nodeAttributes.toString() + sUserXml + sGroupXml + reportServerList.toString() + "</editattributes>" );
                // the logged copy leaves out the password
                StringBuffer loggedAttributes = new StringBuffer( nodeAttributes.toString() );
                // nodeAttributes is not changed after the offsets are taken, so they still mark
                // the password element; for example, if it spans offsets 300 to 327, those
                // characters become the masked element in the copy only.
                loggedAttributes.replace( passwordStart, passwordEnd, "<password>****</password>" );
                logger.debug("EditNodeInTreeUseCaseHandler", 
                             "handleRequest(IUseCaseRequest useCaseRequest)", 
                             "<editattributes>" + loggedAttributes.toString() + sUserXml + sGroupXml
                             + reportServerList.toString() + "</editattributes>");
            } else if ( action.equals( "MODIFYSECURITY" ) ) {
                // Reads four lists: every principal and every group, and the principals and groups
                // assigned to this node.
                System.out.println("* * * * *EditNodeInTreeUseCaseHandler:Action:  " +
                                   " MODIFYSECURITY");
                ArrayList users = ( SecurityServices.getInstance().
                                    getPrincipalList() );
                ArrayList groups = ( SecurityServices.getInstance().
                                     getGroupList() );
                ArrayList sUsers = ( SecurityServices.getInstance().
                                     getPrincipalList( new BigDecimal(nodeId) ) );
                ArrayList sGroups = ( SecurityServices.getInstance().
                                      getGroupList(new BigDecimal(nodeId)) );
                String sUserXml = getUserXml( sUsers.iterator() );
                String sGroupXml = getGroupXml( sGroups.iterator() );
                // Unassigned users and groups are the full lists minus the assigned ones, matched
                // by id.
                String userXml = getUnselectedUsers(sUsers,users);
                String groupXml = getUnselectedGroups(sGroups,groups);
                // Unassigned users and groups come first; the assigned ones sit inside the
                // selected element, groups before users.
                result = ( "<security>" + userXml + groupXml 
                         + "<selected>" + sGroupXml + sUserXml + " " +
                         "</selected> </security>" );
                // The security document is rendered with the add-group-user stylesheet.
                response.setXslUri( "/pjc/xsl/admin_treenode_addgroupuser.xsl" );
            } else if ( action.equals( "SAVE" ) ) {
                System.out.println("* * * * *EditNodeInTreeUseCaseHandler:Action:  " +
                                   " SAVE");
                // SAVE stops before reading any more parameters when the service controller
                // reports that the node is not in a valid state.
                if( svc.checkNodeValidity(nodeId)== false )
                {
                   logger.severe("EditNodeInTreeUseCaseHandler", 
                             "handleRequest(IUseCaseRequest useCaseRequest)", 
                             "Node is not in a valid state to be edited.");
                    
                   response.setXslUri( "" );
                   pw.println("Node is not in a valid state to be edited.");
                   pw.flush();
                   pw.close();
                   return response;
                }

                String sortflag = request.getParameter( "sortflag" );
                String displayframe = request.getParameter( "displayframe" );
                String inheritflag = request.getParameter( "inheritflag" );
                // An unchecked checkbox is not sent, so a missing displayframe is stored as
                // "unchecked"; sortflag and inheritflag are stored as received, which may be null.
                if ( displayframe == null )
                displayframe = "unchecked";
                // The map's keys are the names that updateRtmlTree receives; node-type-specific
                // keys are added below.
                HashMap aMap = ( new HashMap() );
                aMap.put( new String( "NODELABEL" ),nodeLabel);
                aMap.put(new String("NODETYPE"),nodeType); 
                aMap.put(new String("NODESTATUS"),nodeStatus);
                aMap.put(new String("sortflag"),sortflag);
                aMap.put(new String("displayframe"),displayframe);
                aMap.put(new String("inheritflag"),inheritflag);  
                
                // For linked folders, IMAGEURL and LINKURL must be present; the literal "null"
                // becomes empty, and the link URL is URL-encoded as UTF-8 before it is stored.
                if (nodeType.equals("linkedfolder")) {
                    String urlImage =  request.getParameter("IMAGEURL");
                    if (urlImage.equals("null"))urlImage="";
                    aMap.put(new String("IMAGEURL"),urlImage);

                    String linkurl=request.getParameter("LINKURL");
                    if (linkurl.equals("null"))linkurl="";
                    aMap.put(new String("LINKURL"),NetUtil.encodeUrl(linkurl,"UTF-8"));
                    }                

                // For report nodes, every value is stored as received except LINKURL, which is
                // entity-escaped here rather than URL-encoded as for linked folders.
                if (nodeType.equals("report")) {
                    String userId = request.getParameter("userid");
                    String password = request.getParameter("passwd"); 
                    String autogen = request.getParameter("autogen");
                    String templateName = request.getParameter("TEMPLATENAME");
                    String reportServer = request.getParameter("reportServer");              
                    String dataSource = request.getParameter("DATASOURCE");
                    String urlImage =  request.getParameter("IMAGEURL");
                    String linkurl=request.getParameter("LINKURL");
                    aMap.put(new String("userid"),userId);
                    aMap.put(new String("passwd"),password);
                    aMap.put(new String("LINKURL"),replaceWithEntities(linkurl));
                    aMap.put(new String("IMAGEURL"),urlImage);
                    aMap.put(new String("TEMPLATENAME"),templateName);
                    aMap.put(new String("reportServer"), reportServer);
                    aMap.put(new String("DATASOURCE"), dataSource);
                    aMap.put(new String("autogen"),autogen);
                    }   
                
                // Both parameters are comma-separated tokens: a token containing G yields a group
                // id (the text after the first G), otherwise a token containing U yields a user
                // id. For example, "G12,U7,U9" gives groups [12] and users [7, 9]; a token with
                // neither letter is dropped, and G is tested first.
                String selectedUsers = request.getParameter( "selectedValues" );
                String originalSelected = request.getParameter( "originalSelected" );
                ArrayList groups = new ArrayList();
                ArrayList users = new ArrayList();
                ArrayList sgroups = new ArrayList();
                ArrayList susers = new ArrayList();
                if ( selectedUsers != null && ! selectedUsers.equals( "" ) ) {
                    StringTokenizer st = new StringTokenizer( selectedUsers,
                                                              "," );
                    int ndx = 0;
                    while ( st.hasMoreTokens()) {
                        String selected = st.nextToken();
                        if ( ( ndx = selected.indexOf( "G" ) ) >= 0 ) {
                            groups.add( selected.substring( ndx + 1 ) );
                        } else if (((ndx=selected.indexOf("U")) >=0)) {
                            users.add(selected.substring(ndx + 1));
                        }
                    }
                }
                // originalSelected is parsed the same way into the sgroups and susers lists, so
                // the update receives both the submitted selection and the one the form started
                // with.
                if ( originalSelected != null &&
                ! originalSelected.equals( "" ) ) {
                    StringTokenizer st = ( new StringTokenizer(
                                           originalSelected, "," ) );
                    int ndx = 0;
                    while ( st.hasMoreTokens() ) {
                        String selected = st.nextToken();
                        if ( ( ndx = selected.indexOf( "G" ) ) >= 0 ) {
                            sgroups.add( selected.substring( ndx + 1 ) );
                        } else if (((ndx=selected.indexOf("U")) >=0)) {
                            susers.add(selected.substring(ndx + 1));
                        }
                    }
                }
                // The id lists are stored as ArrayLists of Strings under these keys.
                aMap.put( new String( "USERMAP" ), users );
                aMap.put( new String( "GROUPMAP" ), groups );
                aMap.put( new String( "SUSERMAP" ), susers );
                aMap.put( new String( "SGROUPMAP" ), sgroups );

                // The returned string starts with "NODEID=<parent id>;" followed by the node XML.
                // Seven is the length of "NODEID="; for "NODEID=42;<node/>", bndx is 0, endx is 9,
                // and parentNodeId is "42". substring(endx) keeps the semicolon at the front of
                // nodeXml.
                String nodeXml = svc.updateRtmlTree( secCon,  nodeId,aMap);

                int bndx = nodeXml.indexOf( "NODEID=" );
                int endx = nodeXml.indexOf( ";" , bndx+7);
                String parentNodeId = nodeXml.substring( bndx + 7, endx );
                nodeXml = nodeXml.substring( endx );
                // A parent id of "null" replaces just this node, with the node's own id as
                // ParentID; otherwise the parent's branch is replaced.
                if ( parentNodeId.equals( "null" ) ) {
                    result = ( "<rtml> <head> <property name='ParentID' value='"
                             + nodeId + "'> </property> <property " +
                             "name='EventName' value='REPLACENODE'></property> " +
                             "<property name='Publisher' value='TREE'> " +
                             "</property> </head>" + nodeXml + "</rtml>" );
                } else {
                    result = ( "<rtml> <head> <property name='ParentID' " +
                             "value='" + parentNodeId + "'> </property> " +
                             "<property name='EventName' value='REPLACEBRANCH'>" +
                             "</property> <property name='Publisher' " +
                             "value='TREE'> </property> </head>" + nodeXml + "</rtml>" );
                }
                    
                // Browsers that the user agent does not report as IE get the Netscape variant of
                // the tree stylesheet.
                if ( !useCaseRequest.getHttpRequest().getUserAgent().isIE() ) {
                    response.setXslUri( "/pjc/xsl/rtmlAddTreeRecursive_Netscape.xsl" );
                } else {
                    response.setXslUri("/pjc/xsl/rtmlAddTreeRecursive.xsl");
                }
            } else {
                // Any ACTION other than DISPLAY, MODIFYSECURITY or SAVE gets a plain message, and
                // nothing else is written.
                response.setXslUri( "" );
                pw.println( "Invalid action parameter" );
                pw.flush();
                pw.close();

                return response; 
            }
            // Reached only by the three known actions; each writes its assembled result here
            // exactly once.
            pw.println( result );
            pw.flush();
            pw.close();
        } catch ( NullPointerException nPe ) {
            // NullPointerExceptions, which come from any missing parameter used above, are caught
            // before the general handler. The client gets a script that points top.contentFrame at
            // the error page, and a UseCaseException is then thrown after the writer has already
            // been closed.
            logger.severe("EditNodeInTreeUseCaseHandler", 
                       "handleRequest(IUseCaseRequest useCaseRequest)", 
                       "A Null PointerException has occured in the EditNodeInTreeUseCaseHandler**");  
            response.setXslUri( "" );
            result = "<html> <script language=\"javascript\"> " +
            "top.contentFrame.location.href = \"/projectconsole/pjc/html/error.html\"; " +
            "</script> </html>";
            pw.println(result);
            pw.flush();
            pw.close();
            throw new UseCaseException(
                   "A nullpointer exception occured in " +
                   "EditNodeInTreeUseCaseHandler");
        } catch( Exception eXception ) {
            // Any other failure is handled the same way, and its message is carried into the
            // UseCaseException.
            logger.severe("EditNodeInTreeUseCaseHandler", 
                          "handleRequest(IUseCaseRequest useCaseRequest)", 
                          "An error occured in the handlerequest method of " +
                          "the EditNodeInTreeUseCaseHandler" +
                          eXception.getMessage());               
            response.setXslUri( "");
            result = "<html> "+
                      "<script language=\"javascript\"> "+
                      "top.contentFrame.location.href = \"/projectconsole/pjc/html/error.html\"; "+
                      "</script> </html>";

            pw.println(result);
            pw.flush();
            pw.close();
            throw new UseCaseException(eXception.getMessage());
        }       

        // Only the normal path reaches this point; every other path has already returned or
        // thrown.
        logger.debug("EditNodeInTreeUseCaseHandler", 
                     "handleRequest(IUseCaseRequest useCaseRequest)",
                       "Leaving"); 
        return response;
    }
    /**
     * Returns null and empty input unchanged. For example, "a & b &lt; c" becomes "a &amp; b &lt;
     * c", because only an ampersand not already starting amp, lt, gt, apos or quot is escaped. A
     * numeric reference such as "&#39;" is escaped, since it is not in that list.
     */
    public String replaceWithEntities(String s) {

        if ((s==null)||(s.equals("")) || ( s.length() == 0 )) 
          return s;

        // an ampersand that starts an entity is kept, else the entity would be shown to the user
              s = s.replaceAll("&(?!(amp|lt|gt|apos|quot);)", "&amp;");
              // The ampersand step runs first, so the ampersands added by the replacements below
              // are not escaped a second time.
              s = stringUtilities.replace(s, "<", "&lt;");
              s = stringUtilities.replace(s, ">", "&gt;");
              s = stringUtilities.replace(s, "'", "&apos;");
              s = stringUtilities.replace(s, "\"", "&quot;");
        return s;
        }   

    /**
     * Each element must be a Group, or the cast throws ClassCastException. The name is escaped and
     * the key id is written as is; an empty iterator yields "<groups></groups>".
     */
    public  String getGroupXml( Iterator ior ) {
        StringBuffer groupStr = ( new StringBuffer( "<groups>" ) );
        while ( ior.hasNext() ) {
            Group grp = ( Group ) ior.next();
            groupStr.append( "<group name='");
            groupStr.append(replaceWithEntities(grp.getName()));
            groupStr.append( "' " );
            groupStr.append( "id='" );
            groupStr.append( grp.getKey().getId() );
            groupStr.append( "'></group>" );
        }
        groupStr.append( "</groups>" );
        return groupStr.toString();
    }
    /**
     * Each element must be a CataPrincipal. The name attribute holds only the first name, the
     * login is escaped, and the person key id is written as is; an empty iterator yields
     * "<users></users>".
     */
    public  String getUserXml( Iterator ior ) {
        StringBuffer userStr = ( new StringBuffer( "<users>" ) );
        while ( ior.hasNext() ) {
            CataPrincipal user = ( CataPrincipal ) ior.next();
            userStr.append( "<user name='" );
            userStr.append(replaceWithEntities(user.getFirstName()));
            userStr.append( "' " );
            userStr.append( "login='");
            userStr.append(replaceWithEntities(user.getLogin()));
            userStr.append( "' " );
            userStr.append( "id='" );
            userStr.append( user.getPersonKey().getId() );
            userStr.append( "'></user>" );
        }
        userStr.append( "</users>" );
        return userStr.toString();
    }  

    /**
     * Works in three passes: collect the assigned users' ids, collect every user's id, remove the
     * first set from the second, then walk users again so the output keeps the order of the users
     * list. For example, if users has ids 1, 2, 3 and 2 is assigned, the result lists users 1 and
     * 3.
     */
    protected  String getUnselectedUsers(ArrayList sUsers, ArrayList users ) {
       Iterator sIor = sUsers.iterator();
       ArrayList slist = new ArrayList();
       if (slist!= null) {
       while (sIor.hasNext()) {
			CataPrincipal user = (CataPrincipal) sIor.next();
			slist.add(user.getPersonKey().getId());
		}
	    } 
       Iterator ior = users.iterator();
       ArrayList list = new ArrayList();
       if ( ior != null ) {
       while (( ior.hasNext())) {
         CataPrincipal user = (CataPrincipal) ior.next();
         list.add(user.getPersonKey().getId());
       }  
     }
     // Matching relies on equals and hashCode of whatever getId returns; duplicate entries in
     // users each appear in the output if their id is unassigned.
     HashSet set = new HashSet(list);
     set.removeAll(slist);
     ArrayList finalList = new ArrayList();
     ior = users.iterator();
     while ( ior.hasNext() ) {
       CataPrincipal user = (CataPrincipal) ior.next();
       if (set.contains(user.getPersonKey().getId()))  finalList.add(user);
       }
      
      return (getUserXml(finalList.iterator()));
    }
    
    /**
     * Mirrors getUnselectedUsers for groups, matching by key id and keeping the order of the
     * groups list.
     */
    protected  String getUnselectedGroups(ArrayList sGroups,ArrayList groups) {
       
       Iterator sIor = sGroups.iterator();
       ArrayList slist = new ArrayList();
       if (sIor != null) {
       while(sIor.hasNext()) {
			Group grp = (Group)sIor.next();
			slist.add(grp.getKey().getId());
		    }
	    }
	   
       Iterator ior = groups.iterator();
       ArrayList list = new ArrayList();
       if (ior!=null) {
       while ( ior.hasNext() ) {
         Group grp = (Group) ior.next();
         list.add(grp.getKey().getId());
       }  
     }
     // The set keeps only ids of groups not assigned to the node; the second walk over groups
     // turns those ids back into Group objects for getGroupXml.
     HashSet set = new HashSet(list);
     set.removeAll(slist);
     ArrayList finalList = new ArrayList();
     ior  = groups.iterator();
     while ( ior.hasNext() ) {
       Group grp = (Group) ior.next();
       if (set.contains(grp.getKey().getId()))  finalList.add(grp);
       }
      
     return (getGroupXml(finalList.iterator()));
    }
}
