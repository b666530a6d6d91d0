/*
 * JUnit 4 tests for SisEngine.executeInstruction with the instructions testXqueryAndXslt,
 * testXqueryWithNull and testXqueryMalform. Inputs are a sample order file, a null document and
 * small hand-built orders. setUp runs before each test, so every test gets a new engine, a freshly
 * parsed input and empty Properties, and no property leaks from one test into the next. The
 * assertions expect a result for the full order, null for null or sparse input, and a
 * SaxonApiException for the malformed instruction.
 */
package us.pelsator.sis.test;

import com.sterlingcommerce.baseutil.SCXmlUtil;

import java.io.FileInputStream;
import java.util.Properties;

import net.sf.saxon.s9api.SaxonApiException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import us.pelsator.sis.SisEngine;

/**
 * Junit test cases for Xquery method
 *
 */

public class XqueryJUnitTestCases {

	private Document inputDocument = null;
	private SisEngine sisEngine = null;
	private Properties prop = null;

	@Before

	public void setUp () throws Exception {
		// The path is relative to the working directory, so the tests must run from a directory
		// that contains test_file.
		inputDocument = SCXmlUtil.createFromStream( new FileInputStream ("test_file/order_detail_om1000002.xml"));
		sisEngine = new SisEngine();
		prop = new Properties (); 
	}

	public XqueryJUnitTestCases () throws Exception {
	}

	@Test
	public void testCase1 () throws Exception{
		prop.setProperty ("InstructionName", "testXqueryAndXslt");
		prop.setProperty ("paramWeight", "10");
		sisEngine.setProperties (prop);
		Assert.assertNotNull(sisEngine.executeInstruction(null, inputDocument));
	}

	@Test
	public void testCase2 () throws Exception {
		Document indoc2 = null;
		prop.setProperty ("InstructionName", "testXqueryAndXslt");
		sisEngine.setProperties (prop);
		Assert.assertNull(sisEngine.executeInstruction(null, indoc2));
	}

	@Test
	public void testCase3 () throws Exception{
		prop.setProperty ("InstructionName", "testXqueryWithNull");
		sisEngine.setProperties (prop);
		Assert.assertNull(sisEngine.executeInstruction(null, inputDocument));
	}

	@Test
	public void testCase4 () throws Exception {
		Document indoc2 = null;
		prop.setProperty ("InstructionName", "testXqueryWithNull");
		sisEngine.setProperties (prop);
		Assert.assertNull(sisEngine.executeInstruction(null, indoc2));
	}

	@Test
	public void testCase5 () throws Exception {
		// The order has only attributes and no child elements, and paramWeight is not set, so a
		// null result is expected.
		Document indoc2 = SCXmlUtil.createFromString ("<Order OrderNo='1234' DocumentType='0001' EnterpriseCode='FCL' ></Order>");
		prop.setProperty ("InstructionName", "testXqueryAndXslt");
		sisEngine.setProperties(prop);
		Assert.assertNull(sisEngine.executeInstruction(null, indoc2));
	}

	@Test
	public void testCase6 () throws Exception {
		// b turns true only when a SaxonApiException escapes; any other exception propagates and
		// fails the test.
		Boolean b = false;
		try {
			prop.setProperty("InstructionName", "testXqueryMalform");
			sisEngine.setProperties(prop);
			sisEngine.executeInstruction(null,inputDocument);
		}
		catch (SaxonApiException e) {
			b = true;        	
		}
		Assert.assertTrue(b);

	}
	
	@Test
	public void testCase7 () throws Exception {
		Document indoc2 = SCXmlUtil.createFromString ("<Order/>");
		prop.setProperty ("InstructionName", "testXqueryAndXslt");
		prop.setProperty ("paramWeight", "10");
		sisEngine.setProperties(prop);
		// The result is checked only through its toString text, not through its content.
		Assert.assertEquals("[#document: null]", sisEngine.executeInstruction(null, indoc2).toString());
	}

}
