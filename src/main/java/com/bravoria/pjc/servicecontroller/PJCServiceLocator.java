package com.bravoria.pjc.servicecontroller;

/**
 * Finds the ProjectConsole service.
 */
public class PJCServiceLocator {

    public static final String SERVICE_NAME = "PJC";

    /** @return the PJCServiceController */
    public Object getServiceInstance() {
        return PJCServiceController.getInstance();
    }

    public static String getServiceName() {
        return SERVICE_NAME;
    }
}
