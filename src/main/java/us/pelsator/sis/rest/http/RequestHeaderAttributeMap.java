/*
 * Collects header name/value pairs in a package-visible map. The add method returns this so calls
 * can be chained, and a repeated key overwrites the earlier value.
 */
package us.pelsator.sis.rest.http;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaderAttributeMap {

    Map<String, String> headerAttributes = new HashMap<>();


    public RequestHeaderAttributeMap addRequestHeaderAttribute(String key, String value) {

        this.headerAttributes.put(key, value);
        return this;
    }
}
