/*
 * Applies the stylesheet order_magic_2.xslt to one sample order twice and prints both results
 * pretty-printed, so the two processors' output can be compared. The first run uses whatever
 * TransformerFactory the JAXP lookup selects, and the second uses Saxon's factory directly. Each
 * path compiles the stylesheet into Templates and passes it to transform, which writes the output
 * into an in-memory StringWriter.
 */
package us.pelsator.sis.test;

import com.quavavex.util.XmlUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TestXmlTransform {

    public static void main(String[] args) throws SAXException, IOException, ParserConfigurationException, TransformerException {

        Document doc = XmlUtil.getDocument(TestXmlTransform.class.getResourceAsStream("/order_detail_om1000002.xml"));
        System.out.println("**** XSLT1.0 Transform output ************************");
        System.out.println(XmlUtil.prettyPrint(xslt10Transform(doc).toString()));
        System.out.println("**** XSLT2.0 Transform output ************************");
        System.out.println(XmlUtil.prettyPrint(xslt20Transform(doc).toString()));
    }

    private static Writer xslt10Transform(Document doc) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
        // newInstance follows the standard JAXP lookup, so the processor that runs depends on
        // system properties and the classpath. With Saxon on the classpath, this lookup may also
        // pick Saxon, despite the 1.0 label.
        TransformerFactory factory = TransformerFactory.newInstance();
        Templates templates = factory.newTemplates(new StreamSource(
                TestXmlTransform.class.getResourceAsStream("/order_magic_2.xslt")));

        return transform(templates, doc);
    }

    private static Writer xslt20Transform(Document doc) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
        // Building Saxon's factory directly skips that lookup, so this path always runs Saxon,
        // which supports XSLT 2.0.
        TransformerFactory factory = new TransformerFactoryImpl();
        Templates templates = factory.newTemplates(new StreamSource(
                TestXmlTransform.class.getResourceAsStream("/order_magic_2.xslt")));

        return transform(templates, doc);
    }

    private static Writer transform(Templates templates, Document doc)
            throws TransformerConfigurationException, TransformerException {
        Transformer transformer = templates.newTransformer();

        StringWriter strWriter = new StringWriter();
        StreamResult result = new StreamResult(strWriter);
        transformer.transform(new DOMSource(doc), result);
        // The writer itself is returned, and callers get the text through toString.
        return strWriter;
    }
}
