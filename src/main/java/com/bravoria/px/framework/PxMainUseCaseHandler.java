/*
 * Answers the px_main use case: it takes the response the base handler returns, then hands the
 * request and that response to the explorer tree configured for the site pjc.
 */
package com.bravoria.px.framework;

import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;
import com.bravoria.wpf.usecase.DefaultUseCaseHandler;
import com.bravoria.wpf.usecase.UseCaseException;

/**
 * The px_main use case: the explorer tree of the site pjc.
 */
public class PxMainUseCaseHandler extends DefaultUseCaseHandler {

    public static final String SITE = "pjc";

    public IUseCaseResponse handleRequest(IUseCaseRequest request) throws UseCaseException {
        IUseCaseResponse response = super.handleRequest(request);
        IExplorerTree tree = PxConfigManager.getInstance().getTreeForSite(SITE);
        // With no tree for the site, the request fails here before the tree is given the response.
        if (tree == null) {
            throw new UseCaseException("No explorer tree is configured for the site " + SITE);
        }
        tree.getTree(request, response);
        return response;
    }
}
