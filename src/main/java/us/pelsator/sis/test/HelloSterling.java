/*
 * Sends one GetDBConnParams request through SterlingApiUtil to the SisExec getDBConnParams target
 * and prints the returned document as XML text, as a quick manual call.
 */
package us.pelsator.sis.test;

import com.quavavex.sterlingUtil.SterlingApiUtil;
import com.quavavex.util.XmlUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HelloSterling {
	
	public static void main(String[] args) throws IllegalArgumentException, ParserConfigurationException, SAXException, IOException, Exception {
		
		
		// Any parsing or call failure escapes main unhandled, since main declares Exception.
		Document outputDoc = SterlingApiUtil.invoke("admin", "password", "SisExec",  "getDBConnParams", false, XmlUtil.getDocument("<GetDBConnParams />"),null);
		
		System.out.println(XmlUtil.getXmlString(outputDoc)) ;

		
		
		
	}

}
