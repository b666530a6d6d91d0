package us.pelsator.sis.rest.http;

/**
 * Response entity holding the status and body of an HTTP response.
 */
public class ResponseEntity {

    private HttpStatus httpStatus;
    private String body;

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
