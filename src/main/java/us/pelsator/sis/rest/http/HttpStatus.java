/*
 * Immutable pair of a numeric status code and its reason phrase, set once in the constructor;
 * ResponseEntity carries it, for example 500 for a failed GET.
 */
package us.pelsator.sis.rest.http;

/**
 * Status code and reason phrase of an HTTP response.
 */
public class HttpStatus {

    private final int httpStatusCode;
    private final String httpStatusMessage;

    public HttpStatus(int httpStatusCode, String httpStatusMessage) {
        this.httpStatusCode = httpStatusCode;
        this.httpStatusMessage = httpStatusMessage;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getHttpStatusMessage() {
        return httpStatusMessage;
    }
}
