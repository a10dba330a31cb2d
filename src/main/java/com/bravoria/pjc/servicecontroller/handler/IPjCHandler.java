package com.bravoria.pjc.servicecontroller.handler;

import com.bravoria.pjc.Descriptor;
import com.bravoria.pjc.ElementQuery;

/**
 * This interface defines the handle request for various requests generated from
 * the UI and based off the type of Request this method will tranform the specific
 * request and return the transformed result to UI
 *
 */
public interface IPjCHandler {

    /**
     * Handles a request for a single node.
     * @param descriptor     The Descriptor carries the information that is necessary to describe
     *                       a single artifact managed by the PJC NavigatorTree service
     * @param elementQuery   the query for the request
     * @param path           the path for the request
     * @return the transformed result
     */
    public String handleNodeRequest(Descriptor descriptor, ElementQuery elementQuery, String path);

    /**
     * This method will performs a search on document(s),
     * transforms the document(s) to a specified format,
     * constructs the a response and returns it to the caller.
     * @param descriptor     the descriptor of the artifact
     * @param elementQuery   the query for the search
     * @param path           the path for the request
     * @return the transformed result
     */
    public String handlePageRequest(Descriptor descriptor, ElementQuery elementQuery, String path);
}
