/*
 * Starts the Spring Boot gateway once on a free port and posts SISInput documents, whose
 * Properties attributes become instruction properties and whose Payload holds the order, to
 * /invokeSis/{instruction}. It checks the API key filter, a 500 for an unknown instruction and an
 * answer for a valid one, then makes SisEngine delegate to the same gateway through the
 * sis.external system properties. The gateway is shared by all tests and closed after the class.
 */
package us.pelsator.sis.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static us.pelsator.sis.SisTestSupport.order;
import static us.pelsator.sis.SisTestSupport.run;
import static us.pelsator.sis.SisTestSupport.xpath;

import com.quavavex.util.XmlUtil;
import com.yantra.yfs.japi.YFSException;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.w3c.dom.Document;

import us.pelsator.sis.SisEngine;
import us.pelsator.sis.gateway.controller.SISGatewayApplication;

/**
 * The gateway with its shipped settings, and the engine delegating to it.
 */
public class GatewayTest {

	/**
	 * Must equal sis.gateway.api-key in the gateway's shipped settings.
	 */
	private static final String KEY = "change-me";
	private static ConfigurableApplicationContext gateway;
	private static String url;

	@BeforeClass
	public static void setUp() {
		System.setProperty("sislogenabled", "N");
		// Port 0 picks a free port, read back from the embedded web server.
		gateway = SpringApplication.run(SISGatewayApplication.class, "--server.port=0");
		url = "http://127.0.0.1:" + ((ServletWebServerApplicationContext) gateway).getWebServer().getPort() + "/invokeSis";
	}

	@AfterClass
	public static void tearDown() {
		gateway.close();
	}

	private static HttpResponse post(String instruction, String key) throws Exception {
		// The order is serialized without its XML declaration, since a declaration inside Payload
		// would make the body malformed.
		Request request = Request.Post(url + "/" + instruction).bodyString(
				"<SISInput><Properties paramWeight='10'/><Payload>" + XmlUtil.getXmlString(order().getDocumentElement(), true)
						+ "</Payload></SISInput>", ContentType.APPLICATION_XML);
		// A null key sends no header at all, covering the absent-header case.
		if (key != null) {
			request.addHeader("SIS-API-KEY", key);
		}
		return request.execute().returnResponse();
	}

	@Test
	public void servesAnInstructionToACallerWithTheKey() throws Exception {
		HttpResponse response = post("testXqueryAndXslt", KEY);

		assertEquals(200, response.getStatusLine().getStatusCode());
		Document out = XmlUtil.getDocument(EntityUtils.toString(response.getEntity()));
		// the one property reaches the stylesheets as a parameter
		assertEquals("3", xpath(out, "count(/Items/Item)"));
	}

	@Test
	public void refusesACallerWithoutTheRightKey() throws Exception {
		// Both the absent and the wrong key are refused with 403.
		assertEquals(403, post("testXqueryAndXslt", null).getStatusLine().getStatusCode());
		assertEquals(403, post("testXqueryAndXslt", "wrong-key").getStatusLine().getStatusCode());
	}

	@Test
	public void answers500ForAnUnknownInstruction() throws Exception {
		assertEquals(500, post("noSuchInstruction", KEY).getStatusLine().getStatusCode());
	}

	@Test
	public void theEngineDelegatesToTheGateway() throws Exception {
		// These properties make the engine send the instruction to the gateway instead of running
		// it locally.
		System.setProperty("sis.external.execution", "true");
		System.setProperty("sis.external.url", url);
		System.setProperty("sis.external.api.key", KEY);
		try {
			// the gateway marks the whole JVM as the external server on each call it serves
			SisEngine.setInExternalServer(false);
			Document order = order();
			// A non-ASCII character in OrderNo must survive the round trip to the gateway and back
			// unchanged.
			order.getDocumentElement().setAttribute("OrderNo", "OM-\u03a9-1");
			Document out = run("testXqueryAndXslt", order, "paramWeight=10");
			assertEquals("3", xpath(out, "count(/Items/Item)"));
			assertEquals("OM-\u03a9-1", xpath(out, "/Items/@OrderNo"));

			SisEngine.setInExternalServer(false);
			try {
				// The gateway's 500 reaches the caller as a YFSException naming that status.
				run("noSuchInstruction", order());
				fail("the gateway answered 500");
			} catch (YFSException e) {
				assertTrue(e.getMessage().contains("answered status 500"));
			}

			// Without sis.external.url the engine refuses to delegate, with a YFSException.
			System.clearProperty("sis.external.url");
			SisEngine.setInExternalServer(false);
			try {
				run("testXqueryAndXslt", order());
				fail("no gateway URL");
			} catch (YFSException e) {
				assertTrue(e.getMessage().contains("SIS Server URL is not set"));
			}
		} finally {
			System.clearProperty("sis.external.execution");
		}
	}
}
