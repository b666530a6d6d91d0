/*
 * Runs Sterling API and service steps, one from the bundled file and one from the cfg collection,
 * so each test sets sisFileLocation itself. Each method's input is appended to its answer under
 * SisProcessInput, nesting once per method.
 */
package us.pelsator.sis;

import static org.junit.Assert.assertEquals;
import static us.pelsator.sis.SisTestSupport.order;
import static us.pelsator.sis.SisTestSupport.run;
import static us.pelsator.sis.SisTestSupport.xpath;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Sterling API and service steps through the stand-in.
 */
public class SterlingStepTest {

	@BeforeClass
	public static void setUp() {
		SisTestSupport.startMongo();
		System.setProperty("sislogenabled", "N");
		System.setProperty("sisFileLogEnabled", "N");
		// The preprocess XQuery selects /Order/NoticeText, and that becomes the SendOrderNotice
		// service's input.
		SisTestSupport.addInstruction("{name: 'notifyOrder', methods: [{name: 'send',"
				+ " preprocess: {type: 'xquery', instruction: '/Order/NoticeText'},"
				+ " process: {type: 'sterlingservice', instruction: 'SendOrderNotice'}}]}");
	}

	@Test
	public void appendsEachMethodInputToTheApiOutput() throws Exception {
		System.setProperty("sisFileLocation", "FILE");
		Document out = run("checkCustomerAndOrderExists", order());

		// getOrderList answers its input, built from the first method's SisProcessInput
		assertEquals("OM1000002", xpath(out, "/Order/@OrderNo"));
		assertEquals("C1001", xpath(out, "/Order/SisProcessInput/Customer/@CustomerID"));
		// Two levels of SisProcessInput: the customer check's input holds the original Order with
		// its four lines.
		assertEquals("4", xpath(out, "count(/Order/SisProcessInput/Customer/SisProcessInput/Order/OrderLines/OrderLine)"));
	}

	@Test
	public void anEmptyServiceAnswerBecomesApiSuccess() throws Exception {
		System.setProperty("sisFileLocation", "DB");
		Document out = run("notifyOrder", order());

		// The service answered nothing, so the engine answers an ApiSuccess element.
		assertEquals("ApiSuccess", out.getDocumentElement().getNodeName());
		// SisProcessInput holds the whole input Order, not only the NoticeText the preprocess
		// selected.
		assertEquals("OM1000002", xpath(out, "/ApiSuccess/SisProcessInput/Order/@OrderNo"));
	}
}
