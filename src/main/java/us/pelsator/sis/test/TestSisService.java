/*
 * Reads some_enterprise_info.xml from the classpath and passes it to SterlingApiUtil.invoke with
 * the names SisExec and ReviewerWantsToSeeIt and fixed login values, then prints the returned
 * document as an XML string.
 */
package us.pelsator.sis.test;

import com.quavavex.sterlingUtil.SterlingApiUtil;
import com.quavavex.util.XmlUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TestSisService {
    public static void main(String[] args) throws IllegalArgumentException,
            ParserConfigurationException, SAXException, IOException, Exception {
        Document input = XmlUtil.getDocument(TestSisService.class.getResourceAsStream("/some_enterprise_info.xml"));

        Document output = SterlingApiUtil.invoke("admin", "password", "SisExec", "ReviewerWantsToSeeIt", true, input, null);

        System.out.println(XmlUtil.getXmlString(output));
    }
}
