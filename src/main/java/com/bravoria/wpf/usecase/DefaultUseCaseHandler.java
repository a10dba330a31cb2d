package com.bravoria.wpf.usecase;

import com.bravoria.wpf.request.IUseCaseRequest;
import com.bravoria.wpf.request.UseCaseRequest;
import com.bravoria.wpf.response.IUseCaseResponse;

/**
 * A use case handler that writes into a buffered response; the framework applies the response's XSL afterwards.
 */
public class DefaultUseCaseHandler {

    /**
     * @return the response of the request, carrying the XSL configured for the use case
     */
    public IUseCaseResponse handleRequest(IUseCaseRequest request) throws UseCaseException {
        return ((UseCaseRequest) request).getUseCaseResponse();
    }
}
