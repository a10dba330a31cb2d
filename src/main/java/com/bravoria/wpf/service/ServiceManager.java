/*
 * Holds the process-wide security service in one shared instance; getSecurityService returns null
 * until setSecurityService has been called, so setup must set it before any caller uses it.
 */
package com.bravoria.wpf.service;

import com.bravoria.wpf.security.SecurityService;

/**
 * Holds the services the framework is configured with.
 */
public class ServiceManager {

    private static ServiceManager singleton = new ServiceManager();
    private SecurityService securityService;

    public static ServiceManager getInstance() {
        return singleton;
    }

    public SecurityService getSecurityService() {
        return securityService;
    }

    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }
}
