/*
 * Runs instructions from the bundled instruction file (sisFileLocation FILE), mostly
 * testXqueryAndXslt, whose first method filters order lines with an XQuery, summarises them with
 * XSLT and routes on the result. System properties are JVM-wide and shared by these tests, so a
 * test that changes one restores it in a finally block. Also checks that XSLT 2 stylesheets are
 * compiled and cached per stylesheet text, and that a missing or unknown instruction name is
 * refused.
 */
package us.pelsator.sis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static us.pelsator.sis.SisTestSupport.order;
import static us.pelsator.sis.SisTestSupport.run;
import static us.pelsator.sis.SisTestSupport.xpath;

import com.quavavex.util.XmlUtil;
import com.yantra.yfs.japi.YFSException;

import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import us.pelsator.sis.util.Xslt2Util;

/**
 * Instructions from the bundled instruction file.
 */
public class SisEngineFileTest {

	@BeforeClass
	public static void setUp() {
		SisTestSupport.startMongo();
		System.setProperty("sisFileLocation", "FILE");
		System.setProperty("sislogenabled", "N");
	}

	@Test
	public void runsPreprocessProcessAndRouteToTheNamedMethod() throws Exception {
		// paramWeight arrives as a service argument; from the bundled order's four lines, three
		// remain with a total weight of 59 and LAMP-07 is dropped.
		Document out = run("testXqueryAndXslt", order(), "paramWeight=10");

		// xquery preprocess keeps the lines over paramWeight, xslt sums them, the route names listItems
		assertEquals("Items", out.getDocumentElement().getNodeName());
		assertEquals("59", xpath(out, "/Items/@TotalWeight"));
		assertEquals("3", xpath(out, "count(/Items/Item)"));
		assertEquals("0", xpath(out, "count(/Items/Item[@ItemID='LAMP-07'])"));
	}

	@Test
	public void routesToTheOtherMethodWhenNoLineIsLeft() throws Exception {
		// An Order with no OrderLines leaves nothing to list, so the answer is the OrderSummary
		// with LineCount 0.
		Document out = run("testXqueryAndXslt", XmlUtil.getDocument("<Order OrderNo='X1'/>"));

		assertEquals("OrderSummary", out.getDocumentElement().getNodeName());
		assertEquals("0", xpath(out, "/OrderSummary/@LineCount"));
	}

	@Test
	public void takesTheInstructionLocationFromItsCommonCode() throws Exception {
		// COMMON_CODE makes the engine read the location from SIS_FILE_LOCATION, here FILE, so the
		// bundled file is still used.
		System.setProperty("sisFileLocation", "COMMON_CODE");
		System.setProperty("SIS_FILE_LOCATION", "FILE");
		try {
			assertEquals("Items", run("testXqueryAndXslt", order()).getDocumentElement().getNodeName());
		} finally {
			// Restored so later tests in this class keep reading the instruction file.
			System.setProperty("sisFileLocation", "FILE");
		}
	}

	@Test
	public void eachStylesheetKeepsItsOwnCompiledFormAndGetsALoneParameter() throws Exception {
		run("testXqueryAndXslt", order()); // leaves dev mode, so compiled stylesheets are cached
		// The two stylesheets differ only in the root element name put in by %s; if the cache
		// returned the first compiled form for the second text, the second answer's root would be
		// First instead of Second.
		String stylesheet = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:param name='p' select='0'/><xsl:template match='/'><%s p='{$p}'/></xsl:template></xsl:stylesheet>";

		Document first = Xslt2Util.xslt2TransformToDocument(order(), String.format(stylesheet, "First"), Collections.singletonMap("p", "7"));
		assertEquals("First", first.getDocumentElement().getNodeName());
		assertEquals("7", first.getDocumentElement().getAttribute("p"));
		// A null parameter map must also work; p then keeps its default.
		assertEquals("Second", Xslt2Util.xslt2TransformToDocument(order(), String.format(stylesheet, "Second"), null)
				.getDocumentElement().getNodeName());
	}

	@Test
	public void refusesAMissingOrUnknownInstruction() throws Exception {
		// Built without InstructionName and called with a null environment, so the name check runs
		// before anything else.
		SisEngine engine = new SisEngine();
		Properties properties = new Properties();
		properties.setProperty("paramWeight", "10");
		engine.setProperties(properties);
		try {
			engine.executeInstruction(null, order());
			fail("no instruction name");
		} catch (YFSException e) {
			assertTrue(e.getMessage().contains("InstructionName is not set"));
		}
		try {
			// An unknown name is refused with an IllegalArgumentException quoting that name.
			run("noSuchInstruction", order());
			fail("unknown instruction");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("\"noSuchInstruction\""));
		}
	}
}
