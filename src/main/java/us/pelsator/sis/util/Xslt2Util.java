/*
 * Applies XSLT stylesheets to DOM documents and returns the output as a string or as a parsed
 * document. Two engines are available: the s9api path, which the public string and document
 * methods use, and a JAXP path through a lazily created Saxon TransformerFactory. Each path keeps
 * compiled stylesheets in its own static map keyed by the caller's cacheId, and skips caching in
 * dev mode so edited stylesheets are recompiled. Parameters from the map are bound by name as
 * string values, and timing is logged at debug level in a finally block whether or not the
 * transform succeeds.
 */
package us.pelsator.sis.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;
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
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import us.pelsator.sis.SisEngine;

public class Xslt2Util {

    private static Logger logger = Logger.getLogger(Xslt2Util.class);

    /**
     * volatile so the double-checked creation in getTransformerFactory publishes a fully built
     * factory to other threads.
     */
    private static volatile TransformerFactory transFact = null;
    private static final Object transFactSyncObj = new Object();
    /**
     * One shared s9api processor, created with licensed features off, used both for compiling
     * stylesheets and for building serializers.
     */
    private static Processor proc = new Processor(false);
    /**
     * JAXP Templates by cacheId. This map is separate from xsltCache, so the same id can hold an
     * entry in each.
     */
    private static Map<String, Templates> templateCache = new ConcurrentHashMap<>();

    /**
     * s9api executables by cacheId. The stylesheet text is not compared with the cached entry, so
     * a new stylesheet passed under an existing id runs the old compiled one.
     */
    private static Map<String, XsltExecutable> xsltCache = new ConcurrentHashMap<>();

    private Xslt2Util() {
    }


    private static TransformerFactory getTransformerFactory() {

        // The first check skips the lock once the factory exists; the second stops two threads
        // that both saw null from each creating a factory.
        if (transFact == null) {
            synchronized (transFactSyncObj) {
                if (transFact == null) {
                    transFact = new TransformerFactoryImpl();
                }
            }
        }

        return transFact;
    }


    /**
     * Passes the stylesheet itself as the cache id, so each stylesheet given here has its own
     * cache entry. Returns null for empty output, otherwise the parsed result document.
     */
    public static Document xslt2TransformToDocument(final Document inputDoc, final String xslt,
            final Map<String, String> transformParameters) throws Exception {

        // Any exception from compiling or transforming propagates to the caller.
        String transformResult = xslt2TransformToString(inputDoc, xslt, transformParameters, xslt);

        if (transformResult == null || transformResult.length() <= 0) {
            return null;
        }
        // Parses with com.quavavex.util.XmlUtil, not the XmlUtil of this package.
        return com.quavavex.util.XmlUtil.getDocument(transformResult);
    }

    public static String xslt2TransformToString(final Document inputDoc, final String xslt,
            final Map<String, String> transformParameters, String cacheId) throws Exception {


        // Always delegates to the s9api path; the JAXP method runs only when called directly.
        return xslt2TransformToStringUsingSaxon(inputDoc, xslt, transformParameters, cacheId);
    }

    public static String xslt2TransformToStringUsingJAXP(final Document inputDoc, final String xslt,
            final Map<String, String> transformParameters, String cacheId) throws TransformerFactoryConfigurationError,
            TransformerConfigurationException, TransformerException {

        long start = System.currentTimeMillis();
        try {
            TransformerFactory factory = getTransformerFactory();

            // Templates objects are reusable across threads, which is why they, and not
            // Transformers, are cached.
            Templates template = templateCache.get(cacheId);

            logger.debug("Found compiled templates from cache:" + (null != template));

            logger.debug("SisEngine isDevMode:" + SisEngine.isDevMode());

            if (null == template) {
                template = factory.newTemplates(new StreamSource(new StringReader(xslt)));


                // only cache it if dev mode is off
                if (!SisEngine.isDevMode()) {
                    logger.debug("adding templates to cache:" + cacheId);
                    templateCache.put(cacheId, template);
                }

            }

            // Any exception from compiling or transforming propagates after the finally block logs
            // the timing.
            Writer resultWriter = transform(template, inputDoc, transformParameters);

            return resultWriter.toString();
        } finally {
            long now = System.currentTimeMillis();

            logger.debug("Time taken for transformation:" + cacheId + "  - " + (now - start) + " ms");

        }
    }


    public static String xslt2TransformToStringUsingSaxon(final Document inputDoc, final String xslt,
            final Map<String, String> transformParameters, String cacheId) throws SaxonApiException {


        long start = System.currentTimeMillis();

        try {

            XsltExecutable xsltExec = xsltCache.get(cacheId);

            logger.debug("SisEngine isDevMode:" + SisEngine.isDevMode());
            logger.debug("Found compiled xslt from cache:" + (null != xsltExec));
            if (null == xsltExec) {
                // A new compiler is created on each cache miss, reading the stylesheet text from a
                // StringReader.
                XsltCompiler compiler = proc.newXsltCompiler();
                xsltExec = compiler.compile(new StreamSource(new StringReader(xslt)));

                // only cache it if dev mode is off
                if (!SisEngine.isDevMode()) {
                    logger.debug("adding xslt to cache:" + cacheId);
                    xsltCache.put(cacheId, xsltExec);
                }
            }

            // load() gives a fresh transformer on every call, so the parameters, source and
            // destination set below belong to this call only.
            XsltTransformer transformer = xsltExec.load();
            transformer.clearParameters();
            // A null or empty map binds no parameters. Otherwise each value is bound as an
            // xs:string under an unprefixed name.
            if (transformParameters != null && transformParameters.size() > 0) {
                for (Map.Entry<String, String> entry : transformParameters.entrySet()) {
                    QName name = new QName(entry.getKey());
                    XdmValue value = new XdmAtomicValue(entry.getValue());
                    transformer.setParameter(name, value);
                }
            }

            Writer resWriter = new StringWriter();

            // The serializer writes into resWriter, which is read back once transform() returns.
            Serializer out = proc.newSerializer(resWriter);

            transformer.setSource(new DOMSource(inputDoc));

            transformer.setDestination(out);
            transformer.transform();

            return resWriter.toString();

        } finally {
            long now = System.currentTimeMillis();

            logger.debug("Time taken for transformation:" + cacheId + "  - " + (now - start) + " ms");

        }

    }

    private static Writer transform(final Templates template, final Document orderDoc,
            final Map<String, String> transformParameters)
            throws TransformerConfigurationException, TransformerException {
        // A new Transformer per call, because a Transformer is not meant to be shared between
        // threads while the Templates it comes from is.
        Transformer transformer = template.newTransformer();
        Writer resultWriter = new StringWriter();
        Result result = new StreamResult(resultWriter);

        if (transformParameters != null && transformParameters.size() > 0) {
            for (Map.Entry<String, String> entry : transformParameters.entrySet()) {

                // JAXP takes plain String names and values, so no QName or atomic-value wrapping
                // is needed on this path.
                transformer.setParameter(entry.getKey(), entry.getValue());
            }
        }

        transformer.transform(new DOMSource(orderDoc), result);
        return resultWriter;
    }

}
