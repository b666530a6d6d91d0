/*
 * Runs an XQuery against a DOM document with Saxon and returns the result as a string. Compiled
 * queries are kept in a static map keyed by the caller's cacheId, except in dev mode, where every
 * call recompiles. The Processor, document builder and compiler are static and shared by all
 * calls. Each call loads its own evaluator, binds the map entries as external string variables and
 * uses the input document as the context item.
 */
package us.pelsator.sis.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import us.pelsator.sis.SisEngine;

public class XQueryUtil {

    private static Processor processor = new Processor(new Configuration());
    private static DocumentBuilder builder = processor.newDocumentBuilder();
    private static XQueryCompiler xqueryCompiler = processor.newXQueryCompiler();
    /**
     * Keyed only by cacheId, never by query text. A different query passed under an id that is
     * already cached is not compiled, and the cached query runs instead.
     */
    private static Map<String, XQueryExecutable> cache = new ConcurrentHashMap<>();

    private static Logger logger = Logger.getLogger(XQueryUtil.class);

    public static String evaluteXQuery(final Document inputDocument, final String xquery,
            final Map<String, String> sterlingServicePropertyMap, String cacheId) {
        long start = System.currentTimeMillis();

        String retStr = null;
        try {
            // A null document or an empty query returns null without touching the cache or
            // compiling anything.
            if (inputDocument == null || xquery.length() == 0) {
                return retStr;
            }

            XQueryExecutable xqueryExec = cache.get(cacheId);

            logger.debug("SisEngine isDevMode:" + SisEngine.isDevMode());
            logger.debug("Found compiled xQuery from cache:" + (null != xqueryExec));
            if (null == xqueryExec) {
                // Two threads that miss the cache at the same time may both compile, and the later
                // put replaces the earlier entry.
                xqueryExec = xqueryCompiler.compile(xquery);
                // only cache it if dev mode is off
                if (!SisEngine.isDevMode()) {
                    logger.debug("adding xQuery to cache:" + cacheId);
                    cache.put(cacheId, xqueryExec);
                }
            }


            final Source srcInputDoc = new DOMSource(inputDocument);
            final XdmNode xdmInputDoc = builder.build(srcInputDoc);

            XQueryEvaluator xqueryEval = xqueryExec.load();

            if (sterlingServicePropertyMap != null && sterlingServicePropertyMap.size() > 0) {
                for (Map.Entry<String, String> entry : sterlingServicePropertyMap.entrySet()) {
                    QName saxonQName = new QName(entry.getKey());
                    // Each value is bound as an xs:string atomic value under an unprefixed name,
                    // so the query must convert it for numeric use.
                    xqueryEval.setExternalVariable(saxonQName, new XdmAtomicValue(entry.getValue()));
                }
            }

            xqueryEval.setContextItem(xdmInputDoc);
            // evaluate() returns the whole result sequence, and toString gives its text form.
            retStr = xqueryEval.evaluate().toString();


        } catch (final SaxonApiException e) {
            // Compile or evaluation failures are logged and null is returned. The finally block
            // still logs the timing.
            logger.error("Error:", e);

        } finally {
            long now = System.currentTimeMillis();

            logger.debug("Time taken for transformation:" + cacheId + "  - " + (now - start) + " ms");
        }

        return retStr;

    }
}
