/*
 * Integration tests for preprocessing services invoked through SterlingApiUtil under the SisExec
 * name. Before each test, setUp creates two orders from XML files under test_file and keeps the
 * OrderHeaderKey from each returned root element. Each test builds a small request holding one of
 * those keys, invokes one named service, and asserts on the root element name, an attribute, or
 * counts of elements such as SisProcessInput. JUnit creates a fresh instance per test method, so
 * field values don't carry between tests.
 */
package us.pelsator.sis.test;

import com.quavavex.sterlingUtil.SterlingApiUtil;
import com.quavavex.util.XmlUtil;

import java.io.FileInputStream;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class TestExecutePreprocess {
	private Document docCreateOrder1 = null;
	private Document docCreateOrder2 = null;
	private Document inputDocument = null;
	private Document result =null;
	private Document docOrder1 =null;
	private Document docOrder2 = null;
	/**
	 * Read in setUp from the first created order's root element; every test except SIS_PP_07_02
	 * uses it.
	 */
	private String strOrderHeaderKey1=null;
	/**
	 * Key of the second created order, used only by SIS_PP_07_02.
	 */
	private String strOrderHeaderKey2=null;
	private String strUserID= "";
	private String strPassword="";
	/**
	 * Expected BuyerOrganizationCode on the Customer root returned in SIS_PP_04.
	 */
	private String strBuyerOrganizationCode= "2438-006-063_FCL";
	

	@Before
	public void setUp() throws Exception {
		// Relative paths resolve against the JVM working directory, so tests must run from a
		// directory that contains test_file.
		docCreateOrder1 = XmlUtil.getDocument(new FileInputStream("test_file/createOrder_01.xml"));
		docCreateOrder2 = XmlUtil.getDocument(new FileInputStream("test_file/createOrder_02.xml"));
		// Both orders are created again before every test method, so each test triggers two
		// createOrder calls before its own call.
		docOrder1= SterlingApiUtil.invoke(strUserID, strPassword,"SisExec","createOrder", false, docCreateOrder1, null);
		docOrder2 = SterlingApiUtil.invoke(strUserID, strPassword,"SisExec","createOrder", false, docCreateOrder2, null);
		strOrderHeaderKey1= XmlUtil.getAttribute(docOrder1.getDocumentElement(), "OrderHeaderKey");
		strOrderHeaderKey2= XmlUtil.getAttribute(docOrder2.getDocumentElement(), "OrderHeaderKey");
	}

	@Test
	public void SIS_PP_01() throws Exception {
		
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, 
				"SisExec",  "testPreprocess", true, inputDocument, null);
		// getElementsByTagName searches all descendants, so a SisProcessInput at any depth
		// satisfies the count; both conditions sit in one assertTrue, so a failure does not say
		// which one failed.
		Assert.assertTrue(result.getDocumentElement().getNodeName().equals("OrderList") && result.getElementsByTagName("SisProcessInput").getLength() > 0);
		
	}
	
	@Test
	public void SIS_PP_02() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testpreProcessService", true, inputDocument, null);
		Assert.assertTrue(result.getDocumentElement().getNodeName().equals("OrderList")  && result.getElementsByTagName("SisProcessInput").getLength() > 0);
	}
	
	@Test
	public void SIS_PP_03() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testPreprocessNoneAndXslt", true, inputDocument, null);
		// Passes for any count other than exactly one, for example 0 or 2 SisProcessInput
		// elements, as long as the root is Order.
		Assert.assertTrue(result.getDocumentElement().getNodeName().equals("Order")  && result.getElementsByTagName("SisProcessInput").getLength() != 1);
	}
	
	@Test
	public void SIS_PP_04() throws Exception {
		// Unlike the other tests, the request root here is Order rather than ConfirmDraftOrder.
		inputDocument = XmlUtil.getDocument("<Order />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testPreprocessNoneAndApi", true, inputDocument, null);
		// DOM getAttribute returns an empty string when the attribute is absent, so a missing
		// BuyerOrganizationCode fails the equals check rather than throwing.
		Assert.assertTrue(result.getDocumentElement().getNodeName().equals("Customer")  && result.getDocumentElement().getAttribute("BuyerOrganizationCode").equals(strBuyerOrganizationCode));
	}
	
	@Test
	public void SIS_PP_05() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testPreprocessApiAndRoute", true, inputDocument, null);
		
		// Only a non-null reply is required; its content is not inspected.
		Assert.assertNotNull(result);
	}
	
	@Test
	public void SIS_PP_06() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testPreprocessServiceAndRoute", true, inputDocument, null);
		Assert.assertNotNull(result);
	}

	@Test
	public void SIS_PP_07_01() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testPreprocessBillToID", true, inputDocument, null);
		// Counts include the root, so exactly one OrderList and exactly one CustomerList must
		// appear anywhere in the reply.
		Assert.assertTrue(result.getElementsByTagName("OrderList").getLength() == 1 && result.getElementsByTagName("CustomerList").getLength() == 1);
	}
	
	@Test
	public void SIS_PP_07_02() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		// Same service as SIS_PP_07_01 but with the second order's key, which is expected to yield
		// a different reply shape.
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey2);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"testPreprocessBillToID", true, inputDocument, null);
		Assert.assertTrue(result.getDocumentElement().getNodeName().equals("Order") && result.getDocumentElement().getAttribute("OrderHeaderKey").equals(strOrderHeaderKey2));
	}
	
	@Test
	public void SIS_PP_08() throws Exception {
		inputDocument = XmlUtil.getDocument("<ConfirmDraftOrder DisplayLocalizedFieldInLocale='en_CA_CDT'  IgnoreOrdering='Y' />");
		inputDocument.getDocumentElement().setAttribute("OrderHeaderKey", strOrderHeaderKey1);
		result = SterlingApiUtil.invoke(strUserID, strPassword, "SisExec",
				"TestMultiInstructionService", true, inputDocument, null);
		// More than two means at least three SisProcessInput elements anywhere under a
		// CustomerList root.
		Assert.assertTrue(result.getDocumentElement().getNodeName().equals("CustomerList")  && result.getElementsByTagName("SisProcessInput").getLength() > 2);
	}
	
}
