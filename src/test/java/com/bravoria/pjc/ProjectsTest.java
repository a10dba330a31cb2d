/*
 * Exercises the projectList, projectSummary and projectSwitch use cases through an admin web
 * client, and the project service controller directly. A class-level setup logs admin in once and
 * fetches the controller and admin's security context, which the tests share as static state.
 * createProject uses that state to add named projects, which become visible to users made members
 * through addMember or to groups given access. Replies are checked by searching for XML fragments,
 * many of them built from PROJECT_9, the opening of the default project's entry.
 */
package com.bravoria.pjc;

import com.bravoria.pjc.project.PJCProjectListenerProxy;
import com.bravoria.pjc.project.PJCProjectServiceControllerLocator;
import com.bravoria.pjc.security.SecurityServices;
import com.bravoria.projsvc.api.IProjectServiceController;
import com.bravoria.projsvc.api.ISimpleArtifact;
import com.bravoria.projsvc.api.ProjectNotFoundException;
import com.bravoria.projsvc.api.ProjectRole;
import com.bravoria.projsvc.api.ProjectServiceControllerException;
import com.bravoria.projsvc.artifact.Key;
import com.bravoria.projsvc.artifact.MemberIdentifier;
import com.bravoria.projsvc.artifact.ProjectArtifact;
import com.bravoria.projsvc.artifact.ProjectIdentifier;
import com.catapulse.memsvc.AuthenticationManager;
import com.catapulse.memsvc.PersonKey;
import com.catapulse.memsvc.ResourceKey;
import com.catapulse.memsvc.SecurityContext;
import com.catapulse.memsvc.User;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The project picker, overview, summary and switch.
 */
public class ProjectsTest extends WebAppTestCase {

    /**
     * Left open after the id so a test can append whatever should follow it, such as idIdx or the
     * closing tag.
     */
    private static final String PROJECT_9 = "<project><name>ProjectConsole</name><id>9</id>";
    private static IProjectServiceController psc;
    private static SecurityContext adminContext;
    private static Client admin;

    /**
     * Runs once before all tests; every test in the class reuses the client, controller and
     * context set here.
     */
    @BeforeClass
    public static void logIn() throws Exception {
        admin = login("admin", "admin");
        psc = PJCProjectServiceControllerLocator.getInstance();
        adminContext = SecurityServices.getInstance().getAuthenticationManager().getSecurityContext("admin");
    }

    /**
     * Builds a project artifact with only a name and the system resource id, creates it as admin
     * and returns its resource id. The tests use that id as the project id in URLs and
     * identifiers.
     */
    private static BigDecimal createProject(String name) throws Exception {
        ISimpleArtifact project = new ProjectArtifact();
        project.setAttribute(new Key("project_name"), name);
        project.setAttribute(new Key("system_resource_id"), "pjc");
        return psc.createProject(adminContext, project).getID().getResourceID();
    }

    @Test
    public void projectListActions() throws Exception {
        String banner = admin.text("USE_CASE=projectList&action=banner");
        // Without projid the banner starts straight with project 9; with projid=9 it first names
        // the selected id.
        assertTrue(banner, banner.startsWith("<?xml version=\"1.0\"?><appRoot>" + PROJECT_9 + "</project>"));
        banner = admin.text("USE_CASE=projectList&action=banner&projid=9");
        assertTrue(banner, banner.contains("<appRoot><selectedId>9</selectedId>" + PROJECT_9 + "</project>"));
        String dti = admin.text("USE_CASE=projectList&action=dti");
        assertTrue(dti, dti.contains(PROJECT_9 + "</project>"));
        String overview = admin.text("USE_CASE=projectList&action=overview");
        // The overview adds an index and a status after the id, then a projectLeaders list of
        // persons.
        assertTrue(overview, overview.contains(PROJECT_9 + "<idIdx>1</idIdx><status>Active</status>"));
        assertTrue(overview, overview.contains("<projectLeaders><person><firstName>PJC</firstName>"
                + "<lastName>Administrator</lastName></person><person><firstName>Rational</firstName>"));
        // The splash action answers an empty splashonly element.
        assertTrue(admin.text("USE_CASE=projectList&action=splash").contains("<appRoot><splashonly/></appRoot>"));
    }

    @Test
    public void aProjectIsListedForItsMembersOnly() throws Exception {
        BigDecimal member = createUser("projmember", "secret");
        createUser("projnobody", "secret");
        BigDecimal second = createProject("Second");
        // Only projmember joins the new project; projnobody stays outside every project.
        psc.addMember(adminContext, new ProjectIdentifier(second), new MemberIdentifier(member));

        String list = login("projmember", "secret").text("USE_CASE=projectList&action=overview");
        assertTrue(list, list.contains("<appRoot><project><name>Second</name><id>" + second + "</id>"));
        // The new member is listed as the project's leader. The listing for a member of only this
        // project leaves out project 9.
        assertTrue(list, list.contains("<projectLeaders><person><firstName>projmember</firstName>"));
        assertTrue(list, !list.contains(PROJECT_9));
        // A user in no project gets an empty appRoot.
        assertTrue(login("projnobody", "secret").text("USE_CASE=projectList&action=banner").contains("<appRoot></appRoot>"));

        // After person 100 is added as a member, admin's banner is expected to show the second
        // project alongside project 9.
        psc.addMember(adminContext, new ProjectIdentifier(second), new MemberIdentifier(new BigDecimal(100)));
        list = admin.text("USE_CASE=projectList&action=banner");
        assertTrue(list, list.contains(PROJECT_9) && list.contains("<name>Second</name>"));
    }

    @Test
    public void aProjectSeenThroughItsGroupHasNoLeaders() throws Exception {
        BigDecimal third = createProject("Third");
        // Access is given through the administrators group rather than a member, so admin sees the
        // project but no person is its leader and projectLeaders reads none.
        adminContext.getAccessControlManager().addGroupToResource(new ResourceKey(third),
                SecurityServices.getInstance().getPJCOrgAdminGroup().getKey(), "crud", "active");
        String list = admin.text("USE_CASE=projectList&action=overview");
        assertTrue(list, list.contains("<name>Third</name><id>" + third + "</id><idIdx>"));
        assertTrue(list, list.contains("<description>PJC Project for testing</description><projectLeaders>none</projectLeaders>"));
    }

    @Test
    public void markupInProjectAndLeaderNamesIsEscaped() throws Exception {
        BigDecimal lead = createUser("markuplead", "secret");
        User user = SecurityServices.getInstance().getUserManager().findUser(new PersonKey(lead));
        // Markup is stored in both the first name and the project name, so the listing must escape
        // both: < becomes &lt; and > becomes &gt;.
        user.firstName = "<b>Mark</b>";
        SecurityServices.getInstance().getUserManager().updateUser(user);
        BigDecimal fifth = createProject("<b>Fifth</b>");
        psc.addMember(adminContext, new ProjectIdentifier(fifth), new MemberIdentifier(lead));
        String list = login("markuplead", "secret").text("USE_CASE=projectList&action=overview");
        assertTrue(list, list.contains("<project><name>&lt;b&gt;Fifth&lt;/b&gt;</name><id>" + fifth + "</id>"));
        assertTrue(list, list.contains("<person><firstName>&lt;b&gt;Mark&lt;/b&gt;</firstName><lastName>User</lastName>"));
    }

    @Test
    public void projectsAndRolesAreThoseOfTheGivenLoginAndMember() throws Exception {
        // Asking, as admin, for another login's projects must throw a
        // ProjectServiceControllerException.
        try {
            psc.findProjectsByLoginName(adminContext, "ratadmin");
            fail("the projects of another login");
        } catch (ProjectServiceControllerException e) {
        }
        ProjectIdentifier nine = new ProjectIdentifier(new BigDecimal(9));
        // Person 100 holds exactly the PROJECT_LEADER role in project 9, and person 102 does not
        // hold it.
        assertEquals("[PROJECT_LEADER]", psc.findRolesOfMember(adminContext, nine, new MemberIdentifier(new BigDecimal(100))).toString());
        assertFalse(psc.findRolesOfMember(adminContext, nine, new MemberIdentifier(new BigDecimal(102)))
                .contains(ProjectRole.PROJECT_LEADER));
    }

    @Test
    public void aProjectUpdatedWithoutStatusStaysListed() throws Exception {
        BigDecimal sixth = createProject("Sixth");
        psc.addMember(adminContext, new ProjectIdentifier(sixth), new MemberIdentifier(new BigDecimal(100)));
        // The update sets no project_status attribute, and the renamed project must still be
        // listed.
        ISimpleArtifact update = new ProjectArtifact(new ProjectIdentifier(sixth));
        update.setAttribute(new Key("project_name"), "Sixth renamed");
        update.setAttribute(new Key("system_resource_id"), "pjc");
        psc.updateProject(adminContext, update);
        String list = admin.text("USE_CASE=projectList&action=banner");
        assertTrue(list, list.contains("<name>Sixth renamed</name><id>" + sixth + "</id>"));
    }

    @Test
    public void removingAMemberRemovesThatMembersTree() throws Exception {
        createUser("treeleader", "secret");
        BigDecimal leaving = createUser("treeleaving", "secret");
        AuthenticationManager authMgr = SecurityServices.getInstance().getAuthenticationManager();
        SecurityContext leader = authMgr.getSecurityContext("treeleader");
        ProjectArtifact nine = new ProjectArtifact(new ProjectIdentifier(new BigDecimal(9)));
        // Members are added through the listener proxy rather than the controller, and the leaving
        // member is removed with the leader's context. The null last argument is passed as it
        // stands.
        PJCProjectListenerProxy proxy = new PJCProjectListenerProxy();
        proxy.addMember(adminContext, nine, leader.getPrincipal());
        proxy.addMember(adminContext, nine, authMgr.getSecurityContext("treeleaving").getPrincipal());
        proxy.removeMember(leader, nine, new MemberIdentifier(leaving), null);
        String tree = login("treeleader", "secret").text("USE_CASE=px_main&projid=9");
        // The remaining leader keeps its My Pages tree, while the removed member no longer gets
        // one.
        assertTrue(tree, tree.contains("text=\"My Pages\""));
        tree = login("treeleaving", "secret").text("USE_CASE=px_main&projid=9");
        assertFalse(tree, tree.contains("text=\"My Pages\""));
    }

    @Test
    public void projectSummary() throws Exception {
        // The summary of project 9 lists its attributes as elements in a fixed order.
        assertEquals("<project><id>9</id><project_name>ProjectConsole</project_name><system_resource_id>9"
                + "</system_resource_id><project_description>The default project</project_description>"
                + "<project_status>active</project_status></project>",
                admin.text("USE_CASE=projectSummary&projid=9").trim());
        // An unknown project and a user outside project 9 both get an empty summary.
        assertEquals("", admin.text("USE_CASE=projectSummary&projid=12345").trim());
        createUser("summarynobody", "secret");
        assertEquals("", login("summarynobody", "secret").text("USE_CASE=projectSummary&projid=9").trim());
    }

    @Test
    public void projectSwitchAnswersTheLicenseErrorAndTheProjectBehindIt() throws Exception {
        // The web switch stops at the license error, yet the controller still returns project 9 by
        // id, and an unknown id throws ProjectNotFoundException.
        String reply = admin.text("USE_CASE=projectSwitch&projid=9");
        assertTrue(reply, reply.contains("License Error:") && !reply.contains("projectswitched"));
        ISimpleArtifact project = psc.getProject(adminContext, new ProjectIdentifier(new BigDecimal(9)));
        assertEquals("ProjectConsole", project.getAttribute(new Key("project_name")));
        assertEquals("9", project.getID().toString());
        try {
            psc.getProject(adminContext, new ProjectIdentifier(new BigDecimal(12345)));
            fail();
        } catch (ProjectNotFoundException e) {
        }
    }
}
