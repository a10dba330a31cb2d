package com.bravoria.pjc.servicecontroller;

import com.bravoria.px.framework.PxConfigManager;

/**
 * Finds the ProjectConsole service.
 */
public class PJCServiceLocator {

    public static final String SERVICE_NAME = "PJC";

    /** @return the PJCServiceController, once the explorer configuration has registered its handlers */
    public Object getServiceInstance() {
        PxConfigManager.getInstance();
        return PJCServiceController.getInstance();
    }

    public static String getServiceName() {
        return SERVICE_NAME;
    }
}
