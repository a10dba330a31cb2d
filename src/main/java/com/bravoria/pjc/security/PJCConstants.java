package com.bravoria.pjc.security;

import com.bravoria.Constants;

/**
 * Extends Constants, so implementers see both sets of names.
 */
public interface PJCConstants extends Constants{

    /** Name of PJC Project service controller listener. */
    public static final String PJC_PROJ_LISTENER_IMPL = "com.bravoria.pjc.project.PJCProjectListenerImpl";

    /** Properties of PJC Project service controller listener. */
    public static final String PJC_PROJ_LISTENER_PROPS = "";

    /** Type of PROJECT resource. */
    public static final String PJC_PROJECT_RESOURCE_TYPE = "project";

    /** Name of PJC Project service. */
    public static final String PJC_PROJECT_SERVICE_NAME = "PROJECT";

    /** Name of PJC service. */
    public static final String PJC_SERVICE_NAME = "PJC";

    /** Product Platform Logging */
    public static final String PROJECTCONSOLE_LOGGING = "ProjectConsole";

    public static final String ELEMENT_TYPE = "elementtype";

    /**
     * Has the same value as DESCRIPTOR_ID_NAME.
     */
    public static final String DESCRIPTOR_ID_TAG = "descriptor_id";

    /** Default initial tree file. */
    public static final String DEFAULT_INITIAL_TREE_FILE = "/defaultInitialTree.xml";

    /** Default user initial tree file. */
    public static final String DEFAULT_USER_INITIAL_TREE_FILE = "/defaultUserInitialTree.xml";

    /**
     * The two template-file keys have their own names as their values.
     */
    public static final String DASH_DESIGNER_TEMPLATE_FILE = "DASH_DESIGNER_TEMPLATE_FILE";
    public static final String DASH_ANALYZER_TEMPLATE_FILE = "DASH_ANALYZER_TEMPLATE_FILE";

    public static final String DEFAULT_PROJECT_ID = "9";

    public static final String DEFAULT_PROJECT_NAME = "ProjectConsole";

    /** Descriptor ID name. */
    public static final String DESCRIPTOR_ID_NAME = "descriptor_id";

}
