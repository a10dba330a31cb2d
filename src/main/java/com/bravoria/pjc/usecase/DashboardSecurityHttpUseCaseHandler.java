/*
 * Serves a project-explorer client over HTTP: handleRequest reads the ACTION parameter, runs a
 * helper that reads or changes resources, their descriptions and their access-control entries, and
 * answers with one Java-serialized object on the response stream. Resources and ACL entries are
 * read and written through an AccessControlManager obtained for the principal returned by
 * getWebsecCataPrincipal. Permission and membership checks use an AuthorizationManager bound to
 * the caller's SecurityContext, taken from the session. Rename, delete, ACL and description
 * changes first pass mayChange, which admits org administrators and callers holding crud on the
 * resource. Most helpers catch their own exceptions and return OK, a value, or text containing
 * ERROR, which handleRequest turns into the boolean flag of a SerializableString reply.
 */
package com.bravoria.pjc.usecase;

import com.catapulse.memsvc.AccessControlManager;
import com.catapulse.memsvc.AuthorizationManager;
import com.catapulse.memsvc.CataAclEntry;
import com.catapulse.memsvc.CataPrincipal;
import com.catapulse.memsvc.Group;
import com.catapulse.memsvc.GroupKey;
import com.catapulse.memsvc.MembershipServicesFactory;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.Resource;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.bravoria.logging.Logger;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.pjc.utilities.CataAclUtil;
import com.bravoria.pjc.utilities.SerializableString;
import com.bravoria.ssm.ContextID;
import com.bravoria.ssm.ISession;
import com.bravoria.ssm.ISessionManager;
import com.bravoria.ssm.SecuritySessionContext;
import com.bravoria.ssm.SessionManager;
import com.bravoria.wpf.request.HttpRequest;
import com.bravoria.wpf.request.IHttpRequest;
import com.bravoria.wpf.usecase.HttpServletBasedUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has no instance fields; every method looks up its managers afresh on each call, and the only
 * shared state is the static constants and the logger.
 */
public class DashboardSecurityHttpUseCaseHandler extends
        HttpServletBasedUseCaseHandler {

    /**
     * Points to the same Logger as SecurityServices; every call in this class passes the class
     * name and a method signature as its first two arguments.
     */
    public static Logger logger = SecurityServices.logger;

    /**
     * Compared as text with BigDecimal.toString() in both setAcl with lists and copyAcl. A group
     * whose id prints exactly as this string gets crud and any other group gets r, so a BigDecimal
     * built from "5.0" prints as "5.0" and does not match.
     */
    final static String ADMIN_GROUP_ID = "5";

    /**
     * Returned in place of an action's result when mayChange refuses. It contains ERROR and is not
     * OK, so both kinds of reply check in handleRequest set the flag to false for it.
     */
    final static String NOT_AUTHORIZED = "ERROR: User is not authorized to perform this action";

    /**
     * Logs in through the authentication manager and returns the principal's first name, a space
     * and the last name. An exception from login yields the bare string ERROR, and the DO_LOGIN
     * branch tests for exactly that string.
     */
    public String authenticateUser(String login, String passwd) {

        SecurityContext sc = null;

        try {
            sc = SecurityServices.getInstance()
                    .getAuthenticationManager().login(login, passwd);
        } catch (Exception e) {
            // The exception is neither logged nor passed on; the caller only sees ERROR.
            return "ERROR";
        }
        return sc.getPrincipal().getFirstName() + " "
                + sc.getPrincipal().getLastName();
    }

    /**
     * Creates rsc as a child of parentId, gives it the description of the existing resource srcId
     * and copies srcId's ACL onto it through copyAcl. Returns the new resource id as text, or
     * "ERROR: " plus the message if creation or the source lookup throws. Steps already completed
     * stay in place.
     */
    public String copyResource(Resource rsc, java.math.BigDecimal srcId,
            java.math.BigDecimal parentId, String szDescription,
            SecurityContext secCon) {
        String result = "";
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "createResource(Resource rsc, BigDecimal parentId,String szDescription)",
                        "Entering");
        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);
            ResourceKey rscKey = aclMgr.createResource(new ResourceKey(
                    parentId), rsc, true);

            // The id is recorded before the follow-up steps. setResourceDescription and copyAcl
            // report problems through their return strings, so only an exception thrown directly
            // here, such as from the source lookup, replaces this value.
            result = rscKey.getId().toString();

            // The description is read from the source resource fetched by srcId.
            setResourceDescription(rscKey.getId(), aclMgr.getResource(
                    new ResourceKey(srcId)).getDescription());
            // A non-null srcId makes copyAcl read the source's entries instead of falling back to
            // the new resource's parent. secCon is used for its permission checks.
            copyAcl(srcId, rscKey.getId(), secCon);
        } catch (Exception e) {
            logger
                    .severe("DashboardSecurityHttpUseCaseHandler",
                            "handleRequest(IUseCaseRequest useCaseRequest)",
                            "Exception occured while creating resource "
                                    + e.getMessage());
            // The text starts with ERROR, which the COPY_RESOURCE branch detects with indexOf.
            result = "ERROR: " + e.getMessage();

        }
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "createResource(Resource rsc, BigDecimal id,String szDescription)",
                        "Exitting");

        return result;
    }

    /**
     * Answers KEEP_ALIVE with the constant OK and does no work beyond its two log lines.
     * handleRequest has already looked up the session before it dispatches here.
     */
    public String touchSession() {
        String result = "OK";

        logger.debug("DashboardSecurityHttpUseCaseHandler", "touchSession()",
                "Entering");
        logger.debug("DashboardSecurityHttpUseCaseHandler", "touchSession()",
                "Exitting");

        return result;
    }

    /**
     * Creates rsc under the parent resource id and makes sure the org admin group holds crud on
     * it. For callers outside that group it also gives the caller a personal crud entry, then
     * stores szDescription. Returns the new id as text or "ERROR: " plus the exception message,
     * and the CREATE_RESOURCE branch counts the call as a success when ERROR does not appear.
     */
    public String createResource(Resource rsc, java.math.BigDecimal id,
            String szDescription, SecurityContext secCon) {
        String result = "";

        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "createResource(Resource rsc, BigDecimal id,String szDescription)",
                        "Entering");

        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);
            // id is the parent; the new resource's own key comes back from createResource.
            ResourceKey rscKey = aclMgr.createResource(new ResourceKey(id),
                    rsc, true);

            // First check if Org Admin Group has permission to the resource
            GroupKey groupKey = SecurityServices.getInstance()
                    .getPJCOrgAdminGroup().getKey();
            AuthorizationManager authMgr = MembershipServicesFactory
                    .getInstance().getAuthorizationManager(secCon);

            // The grant is added only when checkPermission reports none, so an existing grant for
            // the group is not added twice.
            if (!authMgr.checkPermission(rscKey, groupKey)) {
                // The trailing 0 sits in the same argument position where setAcl passes the parsed
                // ACL_FLAG; here it is fixed.
                aclMgr.addGroupToResource(rscKey, groupKey, "crud", "active", 0);
            }

            // isAdmin tests membership in the same org admin group handled above, so only
            // non-members get a personal entry.
            if (!isAdmin(secCon)) {
                authMgr = MembershipServicesFactory.getInstance()
                        .getAuthorizationManager(secCon);
                // The caller's principal replaces the websec principal in the local variable;
                // aclMgr was built earlier and keeps the websec identity.
                SecurityContext sContxt = authMgr.getCallerContext();
                principal = sContxt.getPrincipal();

                // Personal entries are filed under the PJC user group key, as in both setAcl
                // methods.
                groupKey = SecurityServices.getInstance()
                        .getPJCUserGroup().getKey();
                if (!authMgr.checkPermission(rscKey, principal)) {
                    aclMgr.addPrincipalToResource(rscKey, principal
                            .getPersonKey(), groupKey, "crud", "active");
                }
            }

            result = rscKey.getId().toString();
            // setResourceDescription catches its own exceptions, so result keeps the new id
            // whatever that call returns.
            setResourceDescription(rscKey.getId(), szDescription);
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "createResource(Resource rsc, BigDecimal id,String szDescription)",
                            "Exception occured while creating resource "
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "createResource(Resource rsc, BigDecimal id,String szDescription)",
                        "Exitting");

        return result;
    }


    /**
     * Turns each ACL entry of the resource into a CataAclUtil that pairs the entry's group with
     * its person; the person is null for entries without a person key. On an exception the entries
     * gathered so far are returned and the error is only logged, so an empty list can mean no
     * entries or an early failure.
     */
    public ArrayList getAclList(java.math.BigDecimal rscId) {
        ArrayList aclList = new ArrayList();

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getAclList(BigDecimal rscId)", "Entering");

        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Enumeration szEnum = aclMgr.getAclList(new ResourceKey(rscId));
            while (szEnum.hasMoreElements()) {
                CataAclEntry acl = (CataAclEntry) szEnum.nextElement();
                GroupKey grpkey = acl.getGroupKey();
                PersonKey userKey = acl.getPersonKey();
                Group grp = aclMgr.getGroup(grpkey);
                CataPrincipal user = null;
                // Unlike setAcl and copyAcl, any non-null person key is looked up here, even one
                // whose id is 0 or below.
                if (userKey != null)
                    user = aclMgr.getPrincipal(userKey);

                CataAclUtil aclobj = new CataAclUtil(user, grp);
                aclList.add(aclobj);
            }
        } catch (Exception e) {
            logger.severe("DashboardSecurityHttpUseCaseHandler",
                    "getAclList(BigDecimal rscId)",
                    "Exception while getting the acl list. ERROR: "
                            + e.getMessage());
        }

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getAclList(BigDecimal rscId)", "Exitting");
        return aclList;
    }

    /**
     * Lists the direct children of resource id as getResourceList returns them, with no filtering
     * by person. The two-argument overload does the same when its userId is null. Failures are
     * logged and the entries read so far are returned.
     */
    public ArrayList getChildNodes(java.math.BigDecimal id) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getChildNodes(BigDecimal id)", "Entering");
        ArrayList resources = new ArrayList();

        try {

            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Enumeration szEnum = aclMgr.getResourceList(new ResourceKey(id));
            while (szEnum.hasMoreElements()) {
                Resource rsc = (Resource) szEnum.nextElement();
                resources.add(rsc);
            }

        } catch (Exception e) {
            logger.severe("DashboardSecurityHttpUseCaseHandler",
                    "getChildNodes(BigDecimal id)",
                    "Exception occured while getting child nodes. ERROR: "
                            + e.getMessage());
        }

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getChildNodes(BigDecimal id)", "Exitting");
        return resources;
    }

    /**
     * Walks the subtree below id level by level and returns every descendant listed for userId in
     * one flat list. Each parent's children are sorted by name and appended, so the list is
     * breadth-first with sorted sibling groups. Example: if id has children B and A, and A has
     * child C, the first pass gives [A, B]. Expanding A appends C, expanding B and C adds nothing,
     * and the result is [A, B, C].
     */
    public ArrayList getAllChildNodes(java.math.BigDecimal id,
            java.math.BigDecimal userId) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getAllChildNodes(BigDecimal id)", "Entering");
        ArrayList childNodes = new ArrayList();

        try {
            ArrayList tempList = new ArrayList();

            //Get the children of given resource node and add to the childNodes
            tempList = getChildNodes(id, userId);
            List cList = tempList;
            // Sorting before appending keeps each sibling group in name order while the groups
            // themselves stay in the order their parents were reached.
            Collections.sort(cList, new TreeNodeSorter());
            childNodes.addAll(cList);
            //Loop through each child node in 'childNodes' and get its children
            //and add it to childNodes
            for (int i = 0; i < childNodes.size(); i++) {
                Resource rsc = (Resource) childNodes.get(i);
                tempList = getChildNodes(rsc.getKey()
                        .getId(), userId);
                // getChildNodes returns an empty list rather than null, even after a failure, so a
                // node whose lookup failed contributes nothing.
                if (tempList != null) {
                    cList = tempList;
                    Collections.sort(cList, new TreeNodeSorter());
                    childNodes.addAll(cList);
                }
            }

        } catch (Exception e) {
            logger.severe("DashboardSecurityHttpUseCaseHandler",
                    "getAllChildNodes(BigDecimal id)",
                    "Exception occured while getting child nodes. ERROR: "
                            + e.getMessage());
        }

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getAllChildNodes(BigDecimal id)", "Exitting");
        return childNodes;
    }

    /**
     * Orders Resource objects by name regardless of letter case by lower-casing both names before
     * compareTo, so beta, Alpha and gamma sort as Alpha, beta, gamma. Two names that differ only
     * in case compare equal and keep their incoming order, because Collections.sort is stable. Any
     * element that is not a Resource throws ClassCastException.
     */
    class TreeNodeSorter implements Comparator {
        public int compare(Object obj1, // Object 1 to be compared.
                Object obj2) // Object 2 to be compared.
        {

            Resource rsc1 = (Resource) obj1;
            Resource rsc2 = (Resource) obj2;
            String str1 = rsc1.getName();
            String str2 = rsc2.getName();
            // toLowerCase without arguments lower-cases using the JVM's default locale.
            str1 = str1.toLowerCase();
            str2 = str2.toLowerCase();
            return ((str1).compareTo(str2));
        }
    }


    /**
     * Returns the groups of the PJC organisation key, unsorted, as the manager enumerates them. On
     * failure the list holds what was read before the exception, and the log entry omits the
     * exception message.
     */
    public ArrayList getGroupList() {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getGroupList()", "Entering");
        ArrayList groups = new ArrayList();

        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            // Elements are added without a cast, so the GET_GROUP_LIST reply carries whatever type
            // the manager enumerates.
            Enumeration szEnum = aclMgr
                    .getGroupList(SecurityServices.getInstance().getPJCOrgKey());
            while (szEnum.hasMoreElements()) {
                groups.add(szEnum.nextElement());
            }

        } catch (Exception e) {
            logger.severe("DashboardSecurityHttpUseCaseHandler",
                    "getGroupList()",
                    "Exception occured while getting group list");
        }

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getGroupList()", "Exitting");
        return groups;
    }

    /**
     * Returns the principals registered under the PJC organisation key, in the order the manager
     * yields them. A failure is logged with its message and leaves a partial or empty list.
     */
    public ArrayList getUserList() {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getUserList()", "Entering");
        ArrayList users = new ArrayList();

        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Enumeration szEnum = aclMgr
                    .getPrincipalList(SecurityServices.getInstance()
                            .getPJCOrgKey());
            while (szEnum.hasMoreElements()) {
                users.add(szEnum.nextElement());
            }
        } catch (Exception e) {
            logger.severe("DashboardSecurityHttpUseCaseHandler",
                    "getUserList()",
                    "Exception occured while getting the user list. ERROR: "
                            + e.getMessage());
        }

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getUserList()", "Exitting");
        return users;
    }

    /**
     * Uses the same getPrincipalList call as getUserList, but keyed by a GroupKey built from id,
     * so it returns the members of that one group. The GET_USERS_OF_GROUP branch serializes the
     * list as is.
     */
    public ArrayList getUsersOfGroup(java.math.BigDecimal id) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getUsersOfGroup(BigDecimal id)", "Entering");

        ArrayList users = new ArrayList();

        try {

            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Enumeration szEnum = aclMgr.getPrincipalList(new GroupKey(id));
            while (szEnum.hasMoreElements()) {
                users.add(szEnum.nextElement());
            }

        } catch (Exception e) {
            logger.severe("DashboardSecurityHttpUseCaseHandler",
                    "getUsersOfGroup(BigDecimal id)",
                    "Exception occured while getting the users of a group. ERROR: "
                            + e.getMessage());
        }

        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getUsersOfGroup(BigDecimal id)", "Exitting");
        return users;

    }

    /**
     * Resolves the caller's SecurityContext from the PROJECTEXPLORER session, reads ACTION and
     * runs the matching branch, and each branch opens an ObjectOutputStream on the response and
     * writes its reply. An ACTION that matches no branch writes nothing. An exception that reaches
     * the catch blocks, including NullPointerException from a missing action or parameter, is
     * logged and answered with a SerializableString whose flag is false and whose text starts with
     * ERROR.
     */
    public void handleRequest(HttpServletRequest req,
            HttpServletResponse response) throws IOException, UseCaseException {
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "handleRequest(HttpServletRequest req,HttpServletResponse response)",
                        "Entering");
        ObjectOutputStream output = null;

        try {
            ISessionManager aSessionManager = SessionManager.getInstance();
            ISession aSession = aSessionManager.getSession(req,
                    ContextID.PROJECTEXPLORER);
            SecurityContext securityContext = null;

            // With no session, securityContext stays null and the personKey lookup below throws
            // NullPointerException, which the dedicated catch turns into an error reply. So no
            // action runs without a session, DO_LOGIN included.
            if (aSession != null) {
                securityContext = ((SecuritySessionContext) aSession
                        .getSecurityContext()).getSecurityContext();
            } else {
                logger
                        .severe(
                                "DashboardSecurityHttpUseCaseHandler",
                                "handleRequest(HttpServletRequest req,HttpServletResponse response)",
                                "Could not get the securitycontext");
            }

            String action = req.getParameter("ACTION");
            // The caller's person id; the two child-node branches pass it so that listings go
            // through the person-filtered getResourceList.
            java.math.BigDecimal personKey = securityContext
                    .getPrincipal().getPersonKey().getId();

            // Action names are matched case-sensitively with equals; a null ACTION throws
            // NullPointerException here.
            if (action.equals("GET_CHILD_NODES")) {
                String parentId = req.getParameter("PARENT_ID");

                // A missing PARENT_ID makes new BigDecimal(null) throw NullPointerException, and a
                // non-numeric one throws NumberFormatException; both end in the catch blocks'
                // error replies.
                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(getChildNodes(new java.math.BigDecimal(
                        parentId), personKey));
            } else if (action.equals("GET_ALL_CHILD_NODES")) {
                String parentId = req.getParameter("PARENT_ID");

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(getAllChildNodes(new java.math.BigDecimal(
                        parentId), personKey));
            } else if (action.equals("KEEP_ALIVE")) {

                output = new ObjectOutputStream(response.getOutputStream());
                // The reply wraps only the OK text; unlike the status replies, no flag is set
                // explicitly.
                output.writeObject(new SerializableString(touchSession()));
            } else if (action.equals("CREATE_RESOURCE")) {
                // HttpRequest wraps the servlet request for the free-text fields, name and
                // description, while ids and type are read directly from req.
                IHttpRequest httpRequest = new HttpRequest(req);

                String name = httpRequest.getParameter("RESOURCE_NAME");
                String desc = httpRequest.getParameter("DESCRIPTION");
                String parentId = req.getParameter("PARENT_ID");
                String type = req.getParameter("RESOURCE_TYPE");
                // A missing description is stored as an empty string rather than null.
                if (desc == null) {
                    desc = "";
                }
                Resource rsc = new Resource(name);
                rsc.setType(type);
                // createResource also receives the session's SecurityContext so it can test admin
                // membership and add the caller's own entry.
                String res = createResource(rsc, new java.math.BigDecimal(
                        parentId), desc, securityContext);

                output = new ObjectOutputStream(response.getOutputStream());
                SerializableString ss = new SerializableString();

                // Success is inferred from the absence of ERROR in the result, which on success is
                // the new resource id.
                if (res.indexOf("ERROR") < 0) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("COPY_RESOURCE")) {
                IHttpRequest httpRequest = new HttpRequest(req);

                String name = httpRequest.getParameter("RESOURCE_NAME");
                String desc = httpRequest.getParameter("DESCRIPTION");
                String parentId = req.getParameter("PARENT_ID");
                String type = req.getParameter("RESOURCE_TYPE");
                // SRC_RESOURCE_ID is required: it is parsed first among the arguments, so a
                // missing value throws before anything is created.
                String srcResId = req.getParameter("SRC_RESOURCE_ID");
                if (desc == null) {
                    desc = "";
                }
                Resource rsc = new Resource(name);
                rsc.setType(type);
                String res = copyResource(rsc, new java.math.BigDecimal(
                        srcResId), new java.math.BigDecimal(parentId), desc,
                        securityContext);

                output = new ObjectOutputStream(response.getOutputStream());
                SerializableString ss = new SerializableString();

                if (res.indexOf("ERROR") < 0) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("RENAME_RESOURCE")) {
                IHttpRequest httpRequest = new HttpRequest(req);
                String name = httpRequest.getParameter("RESOURCE_NAME");
                String id = req.getParameter("RESOURCE_ID");
                // mayChange runs first, so updateResource is called only for admins or callers
                // with crud on RESOURCE_ID; the id string is parsed once for the check and again
                // for the call.
                String res = mayChange(new java.math.BigDecimal(id), securityContext)
                        ? updateResource(new java.math.BigDecimal(id), name) : NOT_AUTHORIZED;

                output = new ObjectOutputStream(response.getOutputStream());
                SerializableString ss = new SerializableString(res);

                // Only the exact string OK counts as success here, so NOT_AUTHORIZED and every
                // ERROR text set the flag to false.
                if (res.equals("OK")) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("DELETE_RESOURCE")) {
                String id = req.getParameter("RESOURCE_ID");
                // Deletion passes the same mayChange gate; removeResource returns OK or an ERROR
                // text.
                String res = mayChange(new java.math.BigDecimal(id), securityContext)
                        ? removeResource(new java.math.BigDecimal(id)) : NOT_AUTHORIZED;

                output = new ObjectOutputStream(response.getOutputStream());
                SerializableString ss = new SerializableString(res);

                if (res.equals("OK")) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("CHECK_PERMISSION")) {
                String id = req.getParameter("RESOURCE_ID");
                // Only checkResourcePermission is consulted, not isAdmin, so the answer is the
                // crud test on the caller's principal alone.
                boolean szPermission =
                    checkResourcePermission(new java.math.BigDecimal(id),
                        securityContext);

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(new SerializableString(szPermission));
            } else if (action.equals("GET_USERS_OF_GROUP")) {
                String id = req.getParameter("GROUP_ID");
                ArrayList users = getUsersOfGroup(new java.math.BigDecimal(id));

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(users);
            } else if (action.equals("DO_LOGIN")) {
                String username = req.getParameter("USER_NAME");
                String passwd = req.getParameter("PASSWORD");
                String res = authenticateUser(username, passwd);

                output = new ObjectOutputStream(response.getOutputStream());
                SerializableString ss = new SerializableString(res);
                // authenticateUser signals failure with exactly ERROR, so the flag is false only
                // for that string; any other value is the user's full name.
                if (res.equals("ERROR")) {
                    ss.setBoolean(false);
                } else {
                    ss.setBoolean(true);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("GET_USER_LIST")) {
                ArrayList users = getUserList();

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(users);
            } else if (action.equals("GET_GROUP_LIST")) {
                ArrayList groupList = getGroupList();

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(groupList);
            } else if (action.equals("GET_ACL_LIST")) {
                String id = req.getParameter("RESOURCE_ID");
                java.math.BigDecimal rscId = new java.math.BigDecimal(id);
                ArrayList aclList = getAclList(rscId);

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(aclList);
            } else if (action.equals("SET_ACL")) {
                String rId = req.getParameter("RESOURCE_ID");
                String uId = req.getParameter("USER_ID");
                String gId = req.getParameter("GROUP_ID");

                output = new ObjectOutputStream(response.getOutputStream());

                if (rId == null || rId.equals("")) {
                    SerializableString str = new SerializableString(
                            "Resource id cannot be null");
                    str.setBoolean(false);
                    output.writeObject(str);
                }
                if ((gId == null || gId.equals("")) && (uId == null || uId.equals(""))){
                    SerializableString str = new SerializableString(
                            "Both group id and userid cannot be null");
                    str.setBoolean(false);
                    output.writeObject(str);
                }
                java.math.BigDecimal rscId = new java.math.BigDecimal(rId);
                java.math.BigDecimal grpId = null;
                java.math.BigDecimal userId = null;
                // Empty strings are treated like absent parameters and leave the id null; setAcl
                // uses userId when it is set and grpId otherwise.
                if (gId != null && !gId.equals(""))
                    grpId = new java.math.BigDecimal(gId);
                if (uId != null && !uId.equals(""))
                    userId = new java.math.BigDecimal(uId);
                // The single-entry setAcl adds one grant without removing existing entries, unlike
                // the SET_ACL_LIST branch.
                String res = mayChange(rscId, securityContext)
                        ? setAcl(rscId, grpId, userId) : NOT_AUTHORIZED;
                SerializableString ss = new SerializableString(res);

                if (res.equals("OK")) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("SET_ACL_LIST")) {
                String rscId = req.getParameter("RESOURCE_ID");
                // getParameterValues returns null when a parameter is absent, which leaves users
                // or groups null, so setAcl clears the ACL and adds nothing of that kind.
                String[] userList = req.getParameterValues("USER_LIST");
                String[] grpList = req.getParameterValues("GROUP_LIST");
                String aclFlag = req.getParameter("ACL_FLAG");

                ArrayList users = null;

                if (userList != null) {
                    users = new ArrayList();
                    for (int i = 0; i < userList.length; i++) {
                        // Each value must be numeric; one bad entry throws NumberFormatException
                        // before any ACL change is made.
                        java.math.BigDecimal userId = new java.math.BigDecimal(
                                userList[i]);
                        users.add(userId);
                    }
                }
                ArrayList groups = null;
                if (grpList != null) {
                    groups = new ArrayList();
                    for (int i = 0; i < grpList.length; i++) {
                        java.math.BigDecimal grpId = new java.math.BigDecimal(
                                grpList[i]);
                        groups.add(grpId);
                    }
                }
                // ACL_FLAG is passed as text and parsed inside setAcl, where a missing or
                // non-integer value falls back to 0.
                String res = mayChange(new java.math.BigDecimal(rscId), securityContext)
                        ? setAcl(new java.math.BigDecimal(rscId), users,
                        groups, aclFlag, securityContext) : NOT_AUTHORIZED;
                SerializableString ss = new SerializableString(res);

                if (res.equals("OK")) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                // The stream is opened after the work is done; setAcl catches its own failures, so
                // they arrive here as ERROR text rather than in the catch blocks.
                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(ss);
            } else if (action.equals("IS_ADMIN")) {
                // Reports membership in the org admin group only; no resource is involved.
                boolean isAdmin = isAdmin(securityContext);

                output = new ObjectOutputStream(response.getOutputStream());
                output.writeObject(new SerializableString(isAdmin));
            } else if (action.equals("GET_RESOURCE_DESC")) {
                String resourceId = req.getParameter("RESOURCE_ID");
                output = new ObjectOutputStream(response.getOutputStream());
                // On success the reply text is the description itself.
                String res = getResourceDescription(new java.math.BigDecimal(
                        resourceId));

                SerializableString ss = new SerializableString();

                if (res.indexOf("ERROR") >= 0) {
                    ss.setBoolean(false);
                } else {
                    ss.setBoolean(true);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("SET_RESOURCE_DESC")) {
                IHttpRequest httpRequest = new HttpRequest(req);
                // The new description comes through HttpRequest like other free-text fields; a
                // missing DESCRIPTION is passed on as null, whereas CREATE_RESOURCE replaces it
                // with an empty string.
                String desc = httpRequest.getParameter("DESCRIPTION");
                String resourceId = req.getParameter("RESOURCE_ID");
                output = new ObjectOutputStream(response.getOutputStream());
                // The gate is mayChange on RESOURCE_ID; NOT_AUTHORIZED contains ERROR, so the
                // contains test below flags it false.
                String res = mayChange(new java.math.BigDecimal(resourceId), securityContext)
                        ? setResourceDescription(
                        new java.math.BigDecimal(resourceId), desc) : NOT_AUTHORIZED;

                SerializableString ss = new SerializableString();

                if (res.indexOf("ERROR") >= 0) {
                    ss.setBoolean(false);
                } else {
                    ss.setBoolean(true);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("COPY_ACL")) {
                String sDestRscId = req.getParameter("DEST_RESOURCE_ID");
                String sSrcRscId = req.getParameter("SRC_RESOURCE_ID");

                output = new ObjectOutputStream(response.getOutputStream());
                if (sDestRscId == null || sDestRscId.equals("")) {
                    output.writeObject(new SerializableString(
                            "Dest Resource id cannot be null"));
                }
                java.math.BigDecimal destRscId = new java.math.BigDecimal(sDestRscId);
                // An absent or empty SRC_RESOURCE_ID leaves srcRscId null, and copyAcl then copies
                // from the destination's parent resource.
                java.math.BigDecimal srcRscId = null;
                if (sSrcRscId != null && !sSrcRscId.equals(""))
                    srcRscId = new java.math.BigDecimal(sSrcRscId);
                // Permission is checked on the destination only, the resource whose ACL this
                // action changes.
                String res = mayChange(destRscId, securityContext)
                        ? copyAcl(srcRscId, destRscId, securityContext) : NOT_AUTHORIZED;
                SerializableString ss = new SerializableString();

                if (res.equals("OK")) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            } else if (action.equals("COPY_DESCRIPTION")) {
                String sDestRscId = req.getParameter("DEST_RESOURCE_ID");
                String sSrcRscId = req.getParameter("SRC_RESOURCE_ID");

                output = new ObjectOutputStream(response.getOutputStream());
                if (sDestRscId == null || sDestRscId.equals("")) {
                    output.writeObject(new SerializableString(
                            "Dest Resource id cannot be null"));
                }
                java.math.BigDecimal destRscId = new java.math.BigDecimal(sDestRscId);
                java.math.BigDecimal srcRscId = null;
                if (sSrcRscId != null && !sSrcRscId.equals(""))
                    srcRscId = new java.math.BigDecimal(sSrcRscId);
                // Only the destination passes through mayChange; the source is read with the
                // websec principal's manager.
                String res = mayChange(destRscId, securityContext)
                        ? copyResourceDescription(srcRscId, destRscId) : NOT_AUTHORIZED;
                SerializableString ss = new SerializableString();

                if (res.equals("OK")) {
                    ss.setBoolean(true);
                } else {
                    ss.setBoolean(false);
                }
                ss.setString(res);
                output.writeObject(ss);
            }
        } 
        catch (NullPointerException ne) {

            // Covers a missing session, ACTION or numeric parameter among other null dereferences;
            // the reply carries a fixed text without the exception message.
            logger.severe(
                    "DashboardSecurityHttpUseCaseHandler",
                    "handleRequest(HttpServletRequest req,HttpServletResponse response)",
                    "NullPointerException occured in handlerequest.");

            // A new ObjectOutputStream is opened on the response for the error object, then
            // flushed and closed; closing it also closes the response output stream.
            output = new ObjectOutputStream(response.getOutputStream());
            SerializableString ss = new SerializableString();

            ss.setBoolean(false);
            ss.setString("ERROR: NullPointerException occured in handleRequest ");
            output.writeObject(ss);
            output.flush();
            output.close();

        } catch (Exception e) {

            // Any other exception, for example NumberFormatException from a non-numeric id, is
            // answered with its message appended after the ERROR prefix.
            logger.severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "handleRequest(HttpServletRequest req,HttpServletResponse response)",
                            "Exception occured in handlerequest. ERROR: "
                                    + e.getMessage());

            output = new ObjectOutputStream(response.getOutputStream());
            SerializableString ss = new SerializableString();

            ss.setBoolean(false);
            ss
                    .setString("ERROR: Exception occured in handleRequest "
                            + e.getMessage());
            output.writeObject(ss);
            output.flush();
            output.close();

        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "handleRequest(HttpServletRequest req,HttpServletResponse response)",
                "Exitting.");

    }

    /**
     * Deletes the resource with the given id through the websec principal's manager and returns
     * OK, or "ERROR: " with the exception message.
     */
    public String removeResource(java.math.BigDecimal id) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "removeResource(BigDecimal id)", "Entering.");
        String result = null;

        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            aclMgr.removeResource(new ResourceKey(id));
            result = "OK";
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "removeResource(BigDecimal id)",
                            "Exception occured while removing the resource. ERROR: "
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "removeResource(BigDecimal id)", "Exitting.");

        return result;
    }

    /**
     * Tests whether the caller principal, taken from the AuthorizationManager's caller context for
     * secCon, holds crud on the resource. An exception counts as no permission, so a failed lookup
     * makes mayChange fall back on the admin test alone.
     */
    public boolean checkResourcePermission(java.math.BigDecimal id,
            SecurityContext secCon) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "checkResourcePermission(BigDecimal id)", "Entering.");

        try {
            AuthorizationManager authMgr = MembershipServicesFactory
                    .getInstance().getAuthorizationManager(secCon);
            SecurityContext sContxt = authMgr.getCallerContext();
            CataPrincipal principal = sContxt.getPrincipal();

            // The three-argument checkPermission names crud explicitly, whereas createResource and
            // copyAcl use the two-argument form.
            if (authMgr.checkPermission(new ResourceKey(id), principal, "crud")) {
                logger.debug("DashboardSecurityHttpUseCaseHandler",
                        "checkResourcePermission(BigDecimal id)", "Exitting.");
                return true;
            }

        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "checkResourcePermission(BigDecimal id)",
                            "Exception occured while checking the permission. ERROR: "
                                    + e.getMessage());
            return false;
        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "checkResourcePermission(BigDecimal id)", "Exitting.");
        return false;
    }

    /**
     * @return true if the caller may change the resource: an administrator, or a user with all
     * privileges on it
     */
    private boolean mayChange(java.math.BigDecimal id, SecurityContext secCon) {
        // isAdmin is evaluated first and short-circuits, so admins never trigger the per-resource
        // lookup; both checks return false on their own exceptions.
        return isAdmin(secCon) || checkResourcePermission(id, secCon);
    }

    /**
     * True when the caller's person key belongs to the PJC org admin group; false when it does not
     * or when the check throws. createResource, mayChange and the IS_ADMIN action rely on it.
     */
    public boolean isAdmin(SecurityContext secCon) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "isAdmin(SecurityContext secCon)", "Entering.");

        try {
            AuthorizationManager authMgr = MembershipServicesFactory
                    .getInstance().getAuthorizationManager(secCon);

            // The principal is taken straight from secCon here, whereas checkResourcePermission
            // takes it from getCallerContext.
            if (authMgr.isPrincipalInGroup(secCon.getPrincipal()
                    .getPersonKey(), SecurityServices.getInstance()
                    .getPJCOrgAdminGroup().getKey())) {
                return true;
            }

        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "isAdmin(SecurityContext secCon)",
                            "Exception occured while checking the admin perms. ERROR:"
                                    + e.getMessage());
            return false;
        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "isAdmin(SecurityContext secCon)", "Exitting.");

        return false;
    }

    /**
     * Adds one crud, active grant to the resource: a personal entry under the PJC user group key
     * when userId is given, otherwise an entry for group grpId. Existing entries are left in
     * place, and no flag argument is passed. Returns OK or "ERROR: " plus the message.
     */
    public String setAcl(java.math.BigDecimal rscId, java.math.BigDecimal grpId,
            java.math.BigDecimal userId) {
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "setAcl(BigDecimal rscId, BigDecimal grpId, BigDecimal userId)",
                        "Entering.");
        String result = null;

        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);
            // userId wins when both ids are set, and grpId is then ignored.
            if (userId != null) {
                GroupKey groupKey = SecurityServices.getInstance()
                        .getPJCUserGroup().getKey();
                aclMgr.addPrincipalToResource(new ResourceKey(rscId),
                        new PersonKey(userId), groupKey, "crud", "active");
            } else {
                aclMgr.addGroupToResource(new ResourceKey(rscId), new GroupKey(
                        grpId), "crud", "active");
            }
            result = "OK";
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "setAcl(BigDecimal rscId, BigDecimal grpId, BigDecimal userId)",
                            "Exception occured while setting the acl. ERROR:"
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "setAcl(BigDecimal rscId, BigDecimal grpId, BigDecimal userId)",
                        "Entering.");

        return result;
    }

    /**
     * Replaces the resource's whole ACL. It first removes every existing entry, then adds each
     * listed user with crud and each listed group with crud for the admin group id or r for any
     * other, all marked active and carrying the parsed flag. Returns OK, or "ERROR: " with the
     * message of the first failure; removals and additions made before that failure remain.
     */
    public String setAcl(java.math.BigDecimal rscId, ArrayList users,
            ArrayList groups, String aclFlag, SecurityContext secCon) {
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler**",
                        "setAcl(BigDecimal rscId, ArrayList users, ArrayList groups,String aclFlag,SecurityContext secCon)",
                        "Entering.");
        String result = null;
        // Stays 0 when ACL_FLAG is absent or not an integer; Integer.parseInt(null) also throws
        // NumberFormatException, so a missing flag is logged and treated as 0.
        int szAclFlag = 0;
        try{
            szAclFlag = Integer.parseInt(aclFlag);
        }catch(NumberFormatException e){
            logger
            .severe("DashboardSecurityHttpUseCaseHandler**",
                    "setAcl(BigDecimal rscId, ArrayList users, ArrayList groups,String aclFlag,SecurityContext secCon)",
                    e.getMessage());
        }

        try {

            MembershipServicesFactory.getInstance()
                    .getAuthorizationManager(secCon);
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);
            
            // Both the removal of personal entries and the new personal grants use this user group
            // key.
            GroupKey pmGroupKey = SecurityServices.getInstance()
            .getPJCUserGroup().getKey();
			// Remove the existing entries before the new ACL is applied
			Enumeration szEnum = aclMgr.getAclList(new ResourceKey(rscId));
			while (szEnum.hasMoreElements()) {
				CataAclEntry acl = (CataAclEntry) szEnum.nextElement();
				GroupKey grpkey = acl.getGroupKey();
				PersonKey userKey = acl.getPersonKey();
				Group grp = aclMgr.getGroup(grpkey);
				CataPrincipal user = null;
				// Only a person key with a positive id counts as a personal entry; a null key, or
				// an id of 0 or below, is removed as a group entry under the entry's group key.
				if (userKey != null && userKey.getId().intValue() > 0) {
					user = aclMgr.getPrincipal(userKey);
					// Removal passes 2 only when the flag is exactly 2 and 0 for any other value,
					// while the additions below pass the parsed flag unchanged. Example: with
					// ACL_FLAG 1, entries are removed with 0 and re-added with 1.
					if(szAclFlag == 2){
						aclMgr.removePrincipalFromResource(new ResourceKey(rscId), pmGroupKey,
								userKey, 2);
					}else{
						aclMgr.removePrincipalFromResource(new ResourceKey(rscId), pmGroupKey,
								userKey, 0);	
					}
				}else{
				if(szAclFlag == 2){
					aclMgr.removeGroupFromResource(new ResourceKey(rscId), grpkey,
							2);	
				}else{
					aclMgr.removeGroupFromResource(new ResourceKey(rscId), grpkey, 0);
				}
				}
			}
            

            // Users are added after all removals, so a user who was already on the ACL is removed
            // and then granted again; a null users list skips this step.
            if (users != null) {
                Iterator ior = users.iterator();
                while (ior.hasNext()) {
                    java.math.BigDecimal userId = (java.math.BigDecimal) ior.next();
                    aclMgr.addPrincipalToResource(new ResourceKey(rscId),
                            new PersonKey(userId), pmGroupKey, "crud", "active",szAclFlag);
                }
            }
            if (groups != null) {
                Iterator ior = groups.iterator();
                while (ior.hasNext()) {
                    java.math.BigDecimal grpId = (java.math.BigDecimal) ior.next();                    
                    // Ids are compared by their string form against ADMIN_GROUP_ID; that group
                    // alone gets crud, and every other group gets r.
                    if(grpId.toString().equals(ADMIN_GROUP_ID)){
                        aclMgr.addGroupToResource(new ResourceKey(rscId), new GroupKey(
                                grpId), "crud", "active",szAclFlag);
                    }
                    else{
                        aclMgr.addGroupToResource(new ResourceKey(rscId), new GroupKey(
                                grpId), "r", "active",szAclFlag);
                    }
                    
                }
            }

            result = "OK";
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "setAcl(BigDecimal rscId, ArrayList users, ArrayList groups,String aclFlag,SecurityContext secCon)",
                            "Exception occured while setting the acl. ERROR:"
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "setAcl(BigDecimal rscId, ArrayList users, ArrayList groups,String aclFlag,SecurityContext secCon)",
                        "Exitting.");

        return result;
    }

    /**
     * Loads the resource, sets its name and saves it through updateResource, so the other fields
     * keep the values just read. Returns OK or "ERROR: " plus the message.
     */
    public String updateResource(java.math.BigDecimal id, String name) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "updateResource(BigDecimal id, String name)", "Entering.");
        String result = null;
        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Resource rsc = aclMgr.getResource(new ResourceKey(id));
            rsc.setName(name);
            aclMgr.updateResource(rsc);
            result = "OK";
        } catch (Exception e) {
            logger
                    .severe("DashboardSecurityHttpUseCaseHandler",
                            "updateResource(BigDecimal id, String name)",
                            "Exception occured while updating the resource"
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "updateResource(BigDecimal id, String name)", "Exitting.");
        return result;
    }

    /**
     * Loads, re-describes and saves the resource in the same fetch-modify-save order as
     * updateResource. createResource, copyResource and the SET_RESOURCE_DESC action use it.
     * Returns OK or "ERROR: " plus the message.
     */
    public String setResourceDescription(java.math.BigDecimal id, String description) {
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "setResourceDescription(BigDecimal resourceID, String description)",
                        "Entering.");
        String result = "";
        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Resource rsc = aclMgr.getResource(new ResourceKey(id));
            rsc.setDescription(description);
            aclMgr.updateResource(rsc);
            result = "OK";
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "setResourceDescription(BigDecimal resourceID, String description)",
                            "Exception occured while updating the resource"
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "setResourceDescription(BigDecimal resourceID, String description)",
                        "Exitting.");
        return result;
    }

    /**
     * Reads both resources, sets the destination's description to the source's and saves only the
     * destination. Both lookups come before any change, so if either throws, nothing is saved and
     * "ERROR: " plus the message is returned.
     */
    public String copyResourceDescription(java.math.BigDecimal srcResId,
            java.math.BigDecimal destResId) {
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "copyResourceDescription(BigDecimal srcResId, BigDecimal destResId)",
                        "Entering.");
        String result = "";
        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Resource srcRsc = aclMgr.getResource(new ResourceKey(
                    srcResId));
            Resource destRsc = aclMgr.getResource(new ResourceKey(
                    destResId));
            destRsc.setDescription(srcRsc.getDescription());
            aclMgr.updateResource(destRsc);
            result = "OK";
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "copyResourceDescription(BigDecimal srcResId, BigDecimal destResId)",
                            "Exception occured while updating the resource"
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "copyResourceDescription(BigDecimal srcResId, BigDecimal destResId)",
                        "Exitting.");
        return result;
    }

    /**
     * Returns the stored description itself on success, or "ERROR: " with the message when the
     * lookup fails; GET_RESOURCE_DESC tells them apart by searching for ERROR.
     */
    public String getResourceDescription(java.math.BigDecimal id) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getResourceDescription(BigDecimal id)", "Entering.");
        String result = "";
        try {
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Resource rsc = aclMgr.getResource(new ResourceKey(id));
            result = rsc.getDescription();
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "getResourceDescription(BigDecimal id)",
                            "Exception occured while getting the resource description"
                                    + e.getMessage());
            result = "ERROR: " + e.getMessage();
        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getResourceDescription(BigDecimal id)", "Exitting.");
        return result;
    }

    /**
     * Adds to the destination each grant found on the source resource, or on the destination's
     * parent when srcRscId is null, skipping principals and groups that checkPermission already
     * reports. Existing destination entries are never removed. Personal entries keep their own
     * group key and get crud; group entries get crud for the admin group id and r for any other.
     * Returns OK or "ERROR: " plus the message, and grants added before an error stay.
     */
    public String copyAcl(java.math.BigDecimal srcRscId,
            java.math.BigDecimal destRscId, SecurityContext secCon) {
        logger
                .debug(
                        "DashboardSecurityHttpUseCaseHandler",
                        "copyAcl(BigDecimal srcRscId, BigDecimal destRscId)",
                        "Entering.");
        PersonKey userId;
        GroupKey grpId;

        try {
            ResourceKey destRscKey = new ResourceKey(destRscId);
            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);
            AuthorizationManager authMgr = MembershipServicesFactory
                    .getInstance().getAuthorizationManager(secCon);

            // Without a source, the ACL of the parent resource is copied
            if (srcRscId == null) {
                // The parent is found through the destination key, so this fallback needs an
                // existing destination that has a parent.
                srcRscId = aclMgr.getParentResource(
                        new ResourceKey(destRscId)).getKey().getId();
            }

            // An exception on any entry ends the loop and the method, leaving earlier grants in
            // place.
            Enumeration szEnum = aclMgr.getAclList(new ResourceKey(srcRscId));            
            while (szEnum.hasMoreElements()) {
                CataAclEntry acl = (CataAclEntry) szEnum.nextElement();
                grpId = acl.getGroupKey();
                userId = acl.getPersonKey();

                // Same personal-entry test as setAcl: a person key with a positive id; anything
                // else is copied as a group entry.
                if (userId != null && userId.getId().intValue() > 0) {
                    GroupKey groupKey = SecurityServices
                            .getInstance().getPJCUserGroup().getKey();

                    // checkPermission is called without naming a right, as in createResource; when
                    // it returns true the entry is not added.
                    if (!authMgr.checkPermission(destRscKey, aclMgr
                            .getPrincipal(userId))) {
                        // The source entry's own group key is reused here, not the PJC user group
                        // key that setAcl applies.
                        aclMgr.addPrincipalToResource(new ResourceKey(destRscId),
                                userId, grpId, "crud", "active");
                    }
                } else {

                    // Mirrors setAcl with lists: the admin group id gets crud and other groups get
                    // r, each added only when checkPermission reports no permission yet.
                    if(grpId.toString().equals(ADMIN_GROUP_ID)){
                        if (!authMgr.checkPermission(destRscKey, grpId)) {
                            aclMgr.addGroupToResource(destRscKey, grpId, "crud",
                                    "active");
                        }
                    } else if (!authMgr.checkPermission(destRscKey, grpId)) {
                            aclMgr.addGroupToResource(destRscKey, grpId, "r","active");
                    }
                }
            }            
        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "copyAcl(BigDecimal srcRscId, BigDecimal destRscId)",
                            "Exception occured while copying the acl. ERROR: "
                                    + e.getMessage());
            return "ERROR: " + e.getMessage();

        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "copyAcl(BigDecimal srcRscId, BigDecimal destRscId)",
                "Exitting.");

        return "OK";
    }


    /**
     * Lists the direct children of rscId, filtered by getResourceList for person userId when
     * userId is given and unfiltered when it is null. getAllChildNodes and the GET_CHILD_NODES
     * action use it. Errors are logged, and the list holding the entries read so far is returned,
     * never null.
     */
    public ArrayList getChildNodes(java.math.BigDecimal rscId,
            java.math.BigDecimal userId) {
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getChildNodes(BigDecimal rscId, BigDecimal userId)",
                "Entering.");

        ArrayList resources = new ArrayList();

        try {

            CataPrincipal principal = SecurityServices.getInstance()
                    .getWebsecCataPrincipal();
            AccessControlManager aclMgr = SecurityServices.getInstance()
                    .getAccessControlManager(principal);

            Enumeration szEnum = null;

            if (userId != null) {
                szEnum = aclMgr.getResourceList(new ResourceKey(rscId),
                        new PersonKey(userId));
            } else {
                szEnum = aclMgr.getResourceList(new ResourceKey(rscId));
            }
            while (szEnum.hasMoreElements()) {
                Resource rsc = (Resource) szEnum.nextElement();
                resources.add(rsc);
            }

        } catch (Exception e) {
            logger
                    .severe(
                            "DashboardSecurityHttpUseCaseHandler",
                            "getChildNodes(BigDecimal rscId, BigDecimal userId)",
                            "Exception occured while getting the child nodes. ERROR:"
                                    + e.getMessage());
        }
        logger.debug("DashboardSecurityHttpUseCaseHandler",
                "getChildNodes(BigDecimal rscId, BigDecimal userId)",
                "Exitting.");

        return resources;
    }

}
