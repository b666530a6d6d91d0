package us.pelsator.sis.test;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

public class HelloWorld {
	
	
	public static void main(String[] args) {
		System.out.println("Hello world");
		
	}
	
	/**
	 * Applies the XSLT file to the XML file and writes the output file. Any failure is rethrown
	 * unchecked, so the caller knows no output was produced.
	 */
	public static void simpleTransform(String xmlSource, String xsltSource,
	        String result) {
	    TransformerFactory tf = TransformerFactoryImpl.newInstance();
	    
	    try {
	        Transformer transformer = tf.newTransformer(new StreamSource(new File(xsltSource)));
	        transformer.transform(new StreamSource(new File(xmlSource)),
	                new StreamResult(new File(result)));
	    } catch (Exception e) {
	        throw new IllegalStateException(e);
	    }
	}

}
