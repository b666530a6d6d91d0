/*
 * Starts a JDK HttpServer on a free loopback port whose one handler records the latest exchange
 * and request body, answering 500 with "broken" for paths ending in /fail and 200 with a JSON body
 * otherwise. Tests run instructions whose process type is httpservice, then check both what the
 * server received and the HttpResponse document the engine answered. lastRequest and lastBody are
 * overwritten by every call, so each assertion reads the most recent request only; the server is
 * shared by all tests and stopped after the class.
 */
package us.pelsator.sis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static us.pelsator.sis.SisTestSupport.addInstruction;
import static us.pelsator.sis.SisTestSupport.run;
import static us.pelsator.sis.SisTestSupport.xpath;

import com.quavavex.util.XmlUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import us.pelsator.sis.rest.client.RestClient;
import us.pelsator.sis.rest.http.HttpMethod;
import us.pelsator.sis.rest.http.ResponseEntity;

/**
 * The REST step against an HTTP server on 127.0.0.1.
 */
public class RestStepTest {

	private static HttpServer server;
	private static String baseUrl;
	private static HttpExchange lastRequest;
	private static String lastBody;

	@BeforeClass
	public static void setUp() throws IOException {
		SisTestSupport.startMongo();
		// DB makes the engine read instructions from the cfg collection, where the two below are
		// inserted.
		System.setProperty("sisFileLocation", "DB");
		System.setProperty("sislogenabled", "N");
		System.setProperty("sisFileLogEnabled", "N");
		addInstruction("{name: 'callRest', methods: [{name: 'call', process: {type: 'httpservice', instruction: 'restservice'}}]}");
		// Same step with the soapservice instruction; the failure test expects it to answer code 0
		// and a Failure body.
		addInstruction("{name: 'callOther', methods: [{name: 'call', process: {type: 'httpservice', instruction: 'soapservice'}}]}");
		// Port 0 lets the system choose a free port and a backlog of 0 means the system default;
		// the real port is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastRequest = exchange;
			lastBody = read(exchange.getRequestBody());
			// Matches requests built with urlParameters "fail", which the step appends to baseUrl
			// to give /api/fail.
			boolean fail = exchange.getRequestURI().getPath().endsWith("/fail");
			byte[] answer = (fail ? "broken" : "{\"status\":\"accepted\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		// baseUrl ends in /api, so urlParameters "orders/OM1" reaches /api/orders/OM1 and an empty
		// value reaches /api itself.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}

	/**
	 * Attribute values are in single quotes, so urlParameters and bodyType must not contain one;
	 * body is pasted in unescaped, so an xml body becomes child elements while json stays text.
	 */
	private static Document request(String urlParameters, String bodyType, String body) throws Exception {
		return XmlUtil.getDocument("<Request urlParameters='" + urlParameters + "'><HttpRequestHeaderAttributes>"
				+ "<HeaderAttribute name='X-Trace' value='t-1'/><HeaderAttribute name='Content-Type' value='application/json'/>"
				+ "</HttpRequestHeaderAttributes><HttpRequestBody type='" + bodyType + "'>" + body + "</HttpRequestBody></Request>");
	}

	@Test
	public void sendsTheDescribedRequestAndAnswersTheHttpResponse() throws Exception {
		// ResourceUserId and ResourcePassword become a Basic Authorization header over
		// "sis:secret", checked below.
		Document out = run("callRest", request("orders/OM1", "json", "{\"OrderNo\":\"OM1\"}"), "ResourceUrl=" + baseUrl,
				"HttpMethod=PUT", "ResourceUserId=sis", "ResourcePassword=secret");

		assertEquals("PUT", lastRequest.getRequestMethod());
		assertEquals("/api/orders/OM1", lastRequest.getRequestURI().getPath());
		assertEquals("t-1", lastRequest.getRequestHeaders().getFirst("X-Trace"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("sis:secret".getBytes(StandardCharsets.UTF_8)),
				lastRequest.getRequestHeaders().getFirst("Authorization"));
		assertEquals("{\"OrderNo\":\"OM1\"}", lastBody);
		assertEquals("200", xpath(out, "/HttpResponse/HttpStatus/@responsesCode"));
		assertEquals("OK", xpath(out, "/HttpResponse/HttpStatus/@responseMessage"));
		assertEquals("{\"status\":\"accepted\"}", xpath(out, "/HttpResponse/HttpResponseBody"));
		assertEquals("orders/OM1", xpath(out, "/HttpResponse/SisProcessInput/Request/@urlParameters"));
	}

	@Test
	public void sendsTheFirstChildOfAnXmlBody() throws Exception {
		// Without ResourceUserId no Authorization header is sent, and the xml body is sent as its
		// first child element serialized without a declaration.
		run("callRest", request("", "xml", "<Order OrderNo='OM1'/>"), "ResourceUrl=" + baseUrl, "HttpMethod=POST");

		assertEquals("/api", lastRequest.getRequestURI().getPath());
		assertEquals("<Order OrderNo=\"OM1\"/>", lastBody);
		assertNull(lastRequest.getRequestHeaders().getFirst("Authorization"));
	}

	@Test
	public void anErrorStatusIsAnsweredAndAFailedCallAnswersCodeZeroAndFailure() throws Exception {
		// A 500 answer is not an error for the step: the status and body are passed back as they
		// came.
		Document error = run("callRest", request("fail", "json", "{}"), "ResourceUrl=" + baseUrl, "HttpMethod=POST");
		assertEquals("500", xpath(error, "/HttpResponse/HttpStatus/@responsesCode"));
		assertEquals("broken", xpath(error, "/HttpResponse/HttpResponseBody"));

		// Three failing calls: nothing expected to listen on port 1, an unsupported body type csv,
		// and the soapservice instruction.
		Document[] failures = {
				run("callRest", request("", "json", "{}"), "ResourceUrl=http://127.0.0.1:1/api", "HttpMethod=POST"),
				run("callRest", request("", "csv", "a,b"), "ResourceUrl=" + baseUrl, "HttpMethod=POST"),
				run("callOther", request("", "json", "{}"), "ResourceUrl=" + baseUrl, "HttpMethod=POST") };
		for (Document out : failures) {
			assertEquals("0", xpath(out, "/HttpResponse/HttpStatus/@responsesCode"));
			// The string value of HttpResponseBody is the literal text "<Failure/>", so the
			// failure body is markup held as text rather than a child element.
			assertEquals("<Failure/>", xpath(out, "/HttpResponse/HttpResponseBody"));
			assertEquals("Request", xpath(out, "name(/HttpResponse/SisProcessInput/*)"));
		}
	}

	@Test
	public void restClientAnswersTheStatusAndBodyOfAGet() {
		// RestClient is called directly, outside the engine; the /status path takes the handler's
		// 200 branch.
		ResponseEntity response = new RestClient().executeRequest(baseUrl + "/status", HttpMethod.GET);

		assertEquals("GET", lastRequest.getRequestMethod());
		assertEquals(200, response.getHttpStatus().getHttpStatusCode());
		assertEquals("{\"status\":\"accepted\"}", response.getBody());

		ResponseEntity error = new RestClient().executeRequest(baseUrl + "/fail", HttpMethod.GET);
		assertEquals(500, error.getHttpStatus().getHttpStatusCode());
		assertEquals("broken", error.getBody());
	}
}
