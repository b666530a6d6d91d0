package us.pelsator.sis.rest.http;

/**
 * RestClient sends name() as the HTTP verb and compares it to "POST", so the constant names must
 * stay the exact upper-case tokens. HttpURLConnection.setRequestMethod rejects PATCH with a
 * ProtocolException.
 */
public enum HttpMethod {
	/**
     * The {@code OPTIONS} method represents a request for information about the communication
     * options available on the request/response chain identified by the Request-URI. This method
     * allows the client to determine the options and/or requirements associated with a resource,
     * or the capabilities of a server, without implying a resource action or initiating a resource
     * retrieval.
     */
    OPTIONS,
	
	/**
     * The {@code GET} method means retrieve whatever information (in the form of an entity) is
     * identified by the Request-URI. If the Request-URI refers to a data-producing process, it is
     * the produced data which shall be returned as the entity in the response and not the source
     * text of the process, unless that text happens to be the output of the process.
     */
    GET,

    /**
     * The {@code HEAD} method is identical to {@code GET} except that the server MUST NOT return
     * a message-body in the response.
     */
    HEAD,

    /**
     * The {@code POST} method is used to request that the origin server accept the entity enclosed
     * in the request as a new subordinate of the resource identified by the Request-URI in the
     * Request-Line.
     */
    POST,

    /**
     * The {@code PUT} method requests that the enclosed entity be stored under the supplied
     * Request-URI.
     */
    PUT,

    /**
     * The {@code DELETE} method requests that the origin server delete the resource identified
     * by the Request-URI.
     */
    DELETE,

    /**
     * The {@code TRACE} method is used to invoke a remote, application-layer loop- back of the
     * request message.
     */
    TRACE,

    /**
     * The {@code PATCH} method is used to apply partial modifications to a resource.
     */
    PATCH;
    
    
}
