package com.bravoria.px.framework;

import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;

/**
 * The explorer tree of a site.
 */
public interface IExplorerTree {

    /** Writes the tree to the response. */
    void getTree(IUseCaseRequest request, IUseCaseResponse response);

    /** Hands the tree the template of the site's configuration. */
    void setTemplate(String template);
}
