/*
 * Turns a request document into an outbound REST call and wraps the reply in an HttpResponse
 * document. invoke reads the endpoint, credentials and HTTP method from parameterMap and appends
 * the optional urlParameters attribute to the URL. It sends the HttpRequestBody either as JSON
 * text or as the XML of its first child, copies any header attributes, and runs RestClient. Both
 * the normal and the failure paths end in createHttpResponseDocument, so callers get a response
 * document even when the call fails. main drives one sample POST.
 */
package us.pelsator.sis.engine;

import com.yantra.yfs.japi.YFSEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import us.pelsator.sis.rest.client.RestClient;
import us.pelsator.sis.rest.http.RequestEntity;
import us.pelsator.sis.rest.http.ResponseEntity;
import us.pelsator.sis.util.XmlUtil;

public class SisWebServiceClient {

	private static final String RESOURCE_PASSWORD = "ResourcePassword";

	private static final String RESOURCE_USER_ID = "ResourceUserId";

	/**
	 * Only this instruction name, compared case-insensitively, leads to an HTTP call; any other
	 * name gets the failure response.
	 */
	private static final String REST_SERVICE = "restservice";

	private static final String URL_PARAMETERS = "urlParameters";

	private static final String HTTP_METHOD = "HttpMethod";

	private static final String RESOURCE_URL = "ResourceUrl";

	private static final String REQUEST_HDR_ATTR = "HttpRequestHeaderAttributes";

	private static final String HEADER_ATTRIBUTE = "HeaderAttribute";

	private static final String REQUEST_BODY = "HttpRequestBody";

	private static final String NAME = "name";

	private static final String VALUE = "value";

	private static final String REQUEST_TYPE_XML = "xml";

	private static final String REQUEST_TYPE_JSON = "json";

	private static final String REQUEST_TYPE_ATTR = "type";

	private static Logger logger = Logger.getLogger(SisWebServiceClient.class);

	/**
	 * Wrapper method to invoke the SIS configured web service. The existing
	 * method will provide support for only one service called restservice.
	 * 
	 * @param env
	 *            - YFSENV
	 * @param instructionName
	 *            - Service configured against the method.
	 * @param inDoc
	 *            - Input XML which is a combination of accepted/content-Type ,
	 *            method data and request body
	 * @param parameterMap
	 *            - Provides resource information like url, user id, password
	 **/

	public static Document invoke(final YFSEnvironment env, final String instructionName, final Document inDoc,
			final Map<String, String> parameterMap) {
		try {
			if (instructionName.equalsIgnoreCase(REST_SERVICE)) {
				Element httpOutBoundEle = inDoc.getDocumentElement();
				String urlParameters = (null != httpOutBoundEle.getAttribute(URL_PARAMETERS)) ? httpOutBoundEle.getAttribute(URL_PARAMETERS) : "";
				String endpointUrl = null;
				if (!urlParameters.isEmpty()) {
					endpointUrl = (new StringBuilder(parameterMap.get(RESOURCE_URL)).append("/").append(urlParameters)).toString();
				} else {
					endpointUrl = parameterMap.get(RESOURCE_URL);
				}
				String userId = parameterMap.get(RESOURCE_USER_ID);
				String password = parameterMap.get(RESOURCE_PASSWORD);
				// If there is no HttpRequestBody element, item(0) is null and the next line
				// throws. The catch below then turns that into the failure response.
				Element httpRequestBodyEle = (Element) inDoc.getElementsByTagName(REQUEST_BODY).item(0);
				String requestType = httpRequestBodyEle.getAttribute(REQUEST_TYPE_ATTR);
				String requestBody = null;
				// The type check is case-insensitive, so "JSON" and "Xml" are also accepted.
				if (requestType.equalsIgnoreCase(REQUEST_TYPE_JSON)) {
					requestBody = httpRequestBodyEle.getTextContent();
				} else if (requestType.equalsIgnoreCase(REQUEST_TYPE_XML)) {
					// Only the first child node is serialized. In the sample in main, that child
					// is the empty hello element.
					requestBody = XmlUtil.getXmlString(httpRequestBodyEle.getFirstChild(), true);
				} else {
					// The IOException is caught below like any other error, so an unknown type
					// gives status code 0 rather than an exception for the caller.
					throw new IOException("Unsupported Request Type");
				}
				RestClient httpClient = new RestClient();
				String httpMethod = parameterMap.get(HTTP_METHOD);
				RequestEntity requestEntity = new RequestEntity(endpointUrl, httpMethod);
				requestEntity.setUserId(userId);
				requestEntity.setPassword(password);
				requestEntity.setRequestBody(requestBody);
				addRequestHeaderAttributesToReqEntity(inDoc, requestEntity);
				logger.debug("About to call the service");
				// The caller's environment goes straight through to RestClient; this class does
				// not read it.
				ResponseEntity response = httpClient.executeRequest(env, requestEntity);
				return createHttpResponseDocument(response, inDoc);
			}
		} catch (Exception e) {
			logger.error("Error encountered..", e);
		}
		// Reached when the instruction name is not restservice, or after any exception from
		// parsing, serializing or the HTTP call.
		return createHttpResponseDocument(null, inDoc);

	}

	private static void addRequestHeaderAttributesToReqEntity(final Document inDoc, final RequestEntity requestEntity) {
		// The header block is optional. Each HeaderAttribute adds its name and value pair, and a
		// missing attribute reads as an empty string.
		Element httpRequestHeaderAttributesEle = (Element) inDoc.getElementsByTagName(REQUEST_HDR_ATTR).item(0);
		if (null != httpRequestHeaderAttributesEle) {
			NodeList headerAttributeEleList = httpRequestHeaderAttributesEle.getElementsByTagName(HEADER_ATTRIBUTE);
			for (int i = 0; i < headerAttributeEleList.getLength(); i++) {
				Element headerAttrEle = (Element) headerAttributeEleList.item(i);
				requestEntity.addRequestHeaderAttribute(headerAttrEle.getAttribute(NAME), headerAttrEle.getAttribute(VALUE));
			}
		}
	}

	/**
	 * Builds a POST with XML Accept and Content-type headers and an xml-typed body, then prints
	 * whatever response document results.
	 */
	public static void main(final String[] args) throws IllegalArgumentException, TransformerFactoryConfigurationError, Exception {

		Map<String, String> parameterMap = new HashMap<>();
		parameterMap.put(HTTP_METHOD, "POST");
		parameterMap.put(RESOURCE_URL, "https://postman-echo1234124.com/post");
		String inDoc = "<a><HttpRequestHeaderAttributes>"
				+ "<HeaderAttribute name='Accept' value='application/xml'/><HeaderAttribute name='Content-type' value='application/xml'/>"
				+ "</HttpRequestHeaderAttributes><HttpRequestBody type='xml'><hello /></HttpRequestBody></a>";
		Document outDoc = SisWebServiceClient.invoke(null, "restservice", XmlUtil.getDocument(inDoc), parameterMap);
		System.out.println("Out:" + XmlUtil.getXmlString(outDoc));
	}

	public static Document createHttpResponseDocument(final ResponseEntity response, final Document inDoc) {
		try {
			Document httpResponseDocument = XmlUtil.getDocument();
			Element httpResponseRootEle = httpResponseDocument.createElement("HttpResponse");
			httpResponseDocument.appendChild(httpResponseRootEle);
			Element httpStatusEle = httpResponseDocument.createElement("HttpStatus");
			// A null response means no reply was received, so "0" stands in for the status code
			// alongside a fixed error message.
			String statusCode = (null != response) ? Integer.toString(response.getHttpStatus().getHttpStatusCode()) : "0";
			httpStatusEle.setAttribute("responsesCode", statusCode);
			String statusMessage = (null != response) ? response.getHttpStatus().getHttpStatusMessage() : "Error invoking the REST service";
			httpStatusEle.setAttribute("responseMessage", statusMessage);
			httpResponseRootEle.appendChild(httpStatusEle);
			Element httpResponseBodyEle = httpResponseDocument.createElement("HttpResponseBody");
			// A blank or missing body becomes "<Failure/>". The body is put in CDATA, so JSON or
			// XML text is kept as text and is not parsed into the document.
			String body = (null != response && StringUtils.isNotBlank(response.getBody())) ? response.getBody() : "<Failure/>";
			CDATASection cdataBody = httpResponseDocument.createCDATASection(body);
			httpResponseBodyEle.appendChild(cdataBody);
			httpResponseRootEle.appendChild(httpResponseBodyEle);
			return httpResponseDocument;
		} catch (ParserConfigurationException e) {
			logger.error("Error encountered", e);
		}
		// Null is returned only when a new document cannot be created.
		return null;
	}
}
