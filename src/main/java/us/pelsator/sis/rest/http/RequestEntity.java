/*
 * Holds the pieces of one HTTP request: a URL and method fixed at construction, plus a header map,
 * body and credentials filled in afterwards. The header and body setters return the same instance
 * so calls can be chained; the user and password setters return void and cannot be chained.
 */
package us.pelsator.sis.rest.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Request entity holding all the necessary information for a HTTP request
 *
 */
public class RequestEntity {

    /**
     * Starts empty and is never replaced. The getter hands out this same map, so changes made
     * through it show up in the entity, and a repeated key replaces the earlier value.
     */
    private Map<String, String> requestHeaderAttributesMap = new HashMap<>();
    private String requestBody;
    private String url;
    private String httpMethod;
    private String userId;
    private String password;

    public RequestEntity(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public RequestEntity addRequestHeaderAttribute(String key, String value) {
        this.requestHeaderAttributesMap.put(key, value);
        return this;
    }

    public RequestEntity setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public String getHttpMethod() {
        return httpMethod;
    }


    public Map<String, String> getRequestHeaderAttributesMap() {
        return requestHeaderAttributesMap;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getUrl() {

        return url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
