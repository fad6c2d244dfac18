package network;

import java.io.IOException;

import org.apache.http.HttpResponse;

import org.apache.http.client.ClientProtocolException;

import org.apache.http.HttpRequest;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Http executor for executing http requests and returning an http response, or handling it with a response handler.
 */
public interface HttpExecutor {

    /**
     * Execute an http request.
     *
     * @param request the request
     * @return the response
     * @throws IOException             Signals that an I/O exception has occurred.
     * @throws ClientProtocolException the client protocol exception
     */
    HttpResponse execute(HttpRequest request) throws IOException, ClientProtocolException;

    /**
     * Execute request with handler http response handler.
     *
     * @param <T>            the type parameter
     * @param request        the request
     * @param responseHandler the response handler
     * @return the handled result
     * @throws IOException             Signals that an I/O exception has occurred.
     * @throws ClientProtocolException the client protocol exception
     */
    <T> T executeWithHandler(HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException;

    /**
     * Execute with context http response.
     *
     * @param request the request
     * @param context the context
     * @return the http response
     * @throws IOException             Signals that an I/O exception has occurred.
     * @throws ClientProtocolException the client protocol exception
     */
    HttpResponse executeWithContext(HttpRequest request, HttpContext context) throws IOException, ClientProtocolException;

    /**
     * Execute request with handler and context.
     *
     * @param <T>             the type parameter
     * @param request        the request
     * @param responseHandler the response handler
     * @param context         the http context
     * @return the type of the response
     * @throws IOException             Signals that an I/O exception has occurred.
     * @throws ClientProtocolException the client protocol exception
     */
    <T> T executeWithHandlerAndContext(HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException;

}
