/*
 * Compiles an XQuery file with Saxon's s9api, makes the given DOM document the query's context
 * item, and returns the evaluated result as a string.
 */
package us.pelsator.sis.test;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Document;

public class TestXquery {

    public static String transformXquery(Document doc, String fileName, Map<String,String> xQueryContext) throws SaxonApiException, IOException {

        // A new Configuration and Processor are built on every call, so nothing compiled is kept
        // between calls.
        Configuration config = new Configuration();
        Processor processor = new Processor(config);

        XQueryCompiler compiler = processor.newXQueryCompiler();
        XQueryExecutable exec = compiler.compile(new File(fileName));
        DocumentBuilder builder = processor.newDocumentBuilder();
        // The DOM document is wrapped as an XdmNode so the query can navigate it. Errors in the
        // query file surface earlier, from compile, as a SaxonApiException.
        XdmNode xdmnode = builder.build(new DOMSource(doc));
        XQueryEvaluator eval = exec.load();
        eval.setContextItem(xdmnode);
        return eval.evaluate().toString();
    }
}
