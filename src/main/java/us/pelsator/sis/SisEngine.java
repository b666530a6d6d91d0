/*
 * Runs a named instruction, which is a BSON list of methods read from a MongoDB config collection
 * or from a classpath JSON file, against a Sterling input document, or, when Sterling is set up
 * for external execution, posts the input to a remote SIS server instead. Each method runs an
 * optional preprocess (none, XSLT or XQuery), then a process (those three, or a Sterling API, a
 * Sterling service or an HTTP service), then a route that names the next method; methods are
 * chained recursively, each receiving the previous process result. setProperties must be called
 * before executeInstruction, because the instruction name and the parameter map both come from
 * those properties. The flags isInExternalServer, isDevMode and logProcess and the
 * ExecutionContext are static, so they are shared by every instance in the JVM.
 */
package us.pelsator.sis;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.quavavex.util.LoggingUtil;
import com.quavavex.util.XmlUtil;
import com.yantra.interop.japi.YIFCustomApi;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.saxon.s9api.SaxonApiException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import us.pelsator.sis.engine.MethodExecContext;
import us.pelsator.sis.engine.SisSterlingApiCaller;
import us.pelsator.sis.engine.SisWebServiceClient;
import us.pelsator.sis.gateway.ExecutionContext;
import us.pelsator.sis.gateway.InstructionContext;
import us.pelsator.sis.util.MongoUtil;
import us.pelsator.sis.util.SisPropUtil;
import us.pelsator.sis.util.SterlingPropertyUtil;
import us.pelsator.sis.util.XQueryUtil;
import us.pelsator.sis.util.Xslt2Util;

/**
 * Sterling custom API entry point; property, propertyMap and instructionCtx belong to one
 * instance, while the mode flags and the context are static and shared.
 */
public class SisEngine implements YIFCustomApi {
	private static final String HTTPSERVICE = "httpservice";
	private static final String STERLINGSERVICE = "sterlingservice";
	private static final String STERLINGAPI = "sterlingapi";
	private static final String NEXT = "next";
	private static final String STOP = "stop";
	private static final String END = "end";
    private static final String XQUERY = "xquery";
    private static final String XSLT = "xslt";
    private static final String NONE = "none";

    /**
     * When true, settings come from the static ExecutionContext instead of Sterling properties and
     * common codes, so context must be set before the flag is raised.
     */
    private static boolean isInExternalServer = false;
    /**
     * Dereferenced without a null check wherever isInExternalServer() is true.
     */
    private static ExecutionContext context = null;
    /**
     * Sentinel returned by route logic that means advance to the next index; it is checked before
     * any name lookup, so a method actually named this cannot be reached by name.
     */
    private static final String ROUTE_NAME_FOR_NEXT = "gotonextifpossible";
    /**
     * Resolved once on the first call and then cached for the JVM's lifetime; it is passed to
     * every SisProcessExecutor.execute call.
     */
    private static Boolean logProcess;

    private Properties property;
    /**
     * Rebuilt from the service properties by getInstructionName on each call and handed down as
     * the parameter map for transforms and HTTP calls.
     */
    private Map<String, String> propertyMap = null;
    private InstructionContext instructionCtx;
    final static Logger logger = Logger.getLogger(SisEngine.class.getName());
    /**
     * Starts true so that setupDevMode evaluates it on the first call.
     */
    private static boolean isDevMode = true;

	public void setProperties(final Properties prop) throws Exception {
		property = prop;
	}

    /**
     * Only an explicit "N" (directly, or through the SIS_LOG_ENABLED common code) turns logging
     * off; a missing property, any other value or an exception all give true.
     */
    private static Boolean getLogProcess(YFSEnvironment env) {
        if (isInExternalServer()) {
            return context.getIsLogEnabled();
        } else {
            try {
                String propVal = SterlingPropertyUtil.getSterlingProperty(env, "sislogenabled", "Y");
                if ("Y".equalsIgnoreCase(propVal)) {
                    return true;
                } else if ("N".equalsIgnoreCase(propVal)) {
                    return false;
                } else if ("COMMON_CODE".equalsIgnoreCase(propVal)) {
                    logger.info("Determining the sislogenabled flag from CommonCode");
                    String val = SterlingPropertyUtil.getSterlingCommonCodeValue(env, "SIS_LOG_ENABLED", "Y");
                    if ("N".equalsIgnoreCase(val)) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    // any other value defaults to true
                    return true;
                }
            } catch (Exception e) {
                logger.info("Error determining the sislogenabled flag. Defaulting to true", e);
                return true;
            }
        }
    }

	/**
	 * Returns null when setProperties has not been called.
	 */
	public String getPropertyValue(final String propertyName) {
		return this.property == null ? null : this.property.getProperty(propertyName);
	}

	public Document executeInstruction(final YFSEnvironment env, final Document inputDocument)
			throws TransformerFactoryConfigurationError, Exception {
        // Dev mode is resolved before any branch, so it is set even when the call is delegated to
        // the external server.
        setupDevMode(env);
        // A process that is itself the external server never forwards again, even if the Sterling
        // property is set.
        if (!isInExternalServer()) {
            // if external execution flag is set true, then we delegate to the
            // SIS HTTP Service

            String hasExternalServer = SterlingPropertyUtil.getSterlingProperty(env, "sis.external.execution", "false");
            logger.debug("sis.external.execution value:(" + hasExternalServer + ")");
            // BooleanUtils accepts values such as "true", "yes", "on" or "y" in any case; anything
            // else keeps execution local.
            if (BooleanUtils.toBoolean(hasExternalServer)) {
                logger.debug("Invoking SIS HTTP Service");
                return invokeHTTPService(env, inputDocument);
            }
        }
        logger.debug("Going for local execution");
        // Also needed by the static executeInstruction, which checks the same cache.
        if (logProcess == null) { // dont call this for every call
            logProcess = getLogProcess(env);
        }
		
		// Log database settings come from the execution context in external mode and from the SIS
		// property file otherwise.
		Map<String, String> logCfg = null;
		if (isInExternalServer()) {
			logCfg = context.getLogDbProp();
		} else {
			logCfg = SisPropUtil.getLogDbProp();
		}
		
        // Besides returning the name, this call refills propertyMap, which is passed on below, and
        // it throws when the properties are missing or the name is blank.
        final String instructionName = getInstructionName(property);
        logger.debug("Instruction Name ::: " + instructionName);

		if (instructionName != null) {
            String strSisConfig = getInstructionsLocation(env);
            logger.debug("sis config is ::: " + strSisConfig);
            org.bson.Document sisInstruction = null;
            // Only "FILE" in any case reads the classpath resource; "DB", null or any other value
            // queries MongoDB.
            if (strSisConfig != null && strSisConfig.equalsIgnoreCase("FILE")) {
                sisInstruction = findInstructionFromFileSystem(instructionName);
                logger.debug("sis instruction from file :: " + sisInstruction);
            } else {
                sisInstruction = findInstruction(instructionName);
                logger.debug("sis instruction from db :: " + sisInstruction);
            }
			// Both lookups return null for an unknown name, and that becomes this exception.
			if (sisInstruction == null) {
				throw new IllegalArgumentException(
						"Not able to find instruction set with the name of \"" + instructionName
								+ "\". The name is from the Sterling service's \"InstructionName\" argument"
								+ " in service configuration. Cannot find an instruction with such name in "
								+ "SIS configuration db");
			} else {
				// The log collection is opened once per instruction and shared by every method
				// through LogReference.
				final MongoCollection<org.bson.Document> logDumpCollection = MongoUtil.getCollection(logCfg,
						true);
				// Context values taken from the input are added to the logging context for this
				// call only; the finally block removes them even when execution throws.
				final Map<String, String> contextMap = LoggingUtil.getInputContext(inputDocument);
				if (contextMap != null && contextMap.size() > 0) {
					LoggingUtil.addLoggingContext(contextMap);
				}
				try {
					return executeInstruction(sisInstruction, env, inputDocument, propertyMap, logDumpCollection,
							instructionName);
				} finally {
					if (contextMap != null && contextMap.size() > 0) {
						// remove those keys so threads will not inherit previous values.
						LoggingUtil.removeLoggingContext(contextMap);
					}
				}
			}

		} else {
			return null;
		}
	}


    /**
     * In external mode the value comes from the context; otherwise it comes from "sis.dev.mode",
     * default false, so on Sterling without that property the first call switches dev mode off for
     * good.
     */
    private static void setupDevMode(YFSEnvironment env) {
        // the flag is only re-evaluated while it is still true; once false it stays false
        if(isDevMode) {
            if (isInExternalServer()) {
                isDevMode = context.getIsDevMode();
            } else {
                String devMd = SterlingPropertyUtil.getSterlingProperty(env, "sis.dev.mode", "false");
                isDevMode = BooleanUtils.toBoolean(devMd);
            }
        }
    }

    /**
     * Reads the whole "/formatted_sis_instructions.json" resource into memory, decodes it as
     * UTF-8, parses it as one BSON document and returns the entry under "SisInstructions" keyed by
     * the exact instruction name, or null when there is no such key; a missing resource raises
     * IOException.
     */
    private org.bson.Document findInstructionFromFileSystem(String instructionName) throws IOException {
        InputStream inputStream = SisEngine.class.getResourceAsStream("/formatted_sis_instructions.json");
        if (inputStream != null) {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Copies the stream one byte at a time into the buffer; the BufferedInputStream keeps
            // this from becoming one underlying read per byte.
            int result = bis.read();
            while(result != -1) {
                buf.write((byte) result);
                result = bis.read();
            }
            bis.close();
            org.bson.Document document = org.bson.Document.parse(buf.toString("UTF-8"));
            if (document != null) {
                org.bson.Document instruction = document.get("SisInstructions", org.bson.Document.class);
                // Key lookup is case-sensitive, unlike the name matching done elsewhere.
                if (instruction.containsKey(instructionName)) {
                    return instruction.get(instructionName, org.bson.Document.class);
                }
            } else {
                return null;
            }
        } else {
            throw new IOException("File containing sis instructions is missing");
        }
        return null;
    }

    /**
     * Runs the chain starting at method index 0 and returns the last process result; an
     * instruction whose "methods" list is missing or empty returns the input document unchanged.
     */
    private static Document executeInstruction(final org.bson.Document instructionBson, final YFSEnvironment env,
											   final Document inputDocument, final Map<String, String> parameterMap, final MongoCollection<org.bson.Document> logCollection, String instructionName)
			throws TransformerFactoryConfigurationError, Exception {

        if (logProcess == null) { // dont call this for every call
            logProcess = getLogProcess(env);
        }

        logger.debug("Start : Execution for Instruction Name : " + instructionName);
        long startTime = System.currentTimeMillis();
		@SuppressWarnings("unchecked")
		final List<org.bson.Document> methods = (List<org.bson.Document>) instructionBson.get("methods");
		if (methods != null && methods.size() > 0) {
            // One LogReference travels through the whole chain; executeMethod overwrites its
            // currentMethod each time it runs a method.
            final LogReference logRef = new LogReference(logCollection, instructionBson);
            Document outputDocument = executeMethod(logRef, methods, methods.get(0), 0, env, inputDocument, parameterMap, instructionName);
            long endTime = System.currentTimeMillis();
            long milliseconds = endTime - startTime;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
            // The millisecond part is what is left over the whole seconds, e.g. 2345 ms is logged
            // as 2 seconds & 345 milliseconds.
            String strRemainingMS = Long.toString(milliseconds % 1000);
            logger.debug("End : Execution for Instruction Name : " + instructionName +
					". Total time for execution for Instruction is : " + seconds + " seconds & " + strRemainingMS + " milliseconds.");
			return outputDocument;
		}

        long endTime = System.currentTimeMillis();
        long milliseconds = endTime - startTime;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        String strRemainingMS = Long.toString(milliseconds % 1000);
        logger.debug("End : Execution for Instruction Name : " + instructionName +
				". Total time for execution for Instruction is : " + seconds + " seconds & " + strRemainingMS + " milliseconds.");

		return inputDocument;
	}
	/**
	 * Executes a method by executing its preprocess, process and route and
	 * routes to the next method.
	 *
	 * @param logRef                 - log reference of the running instruction
	 * @param methodList             - list of all methods in the instruction.
	 * @param methodToExecute        - specific method to execute
	 * @param indexOfMethodToExecute - index of the method in the method list
	 * @param env                    - YFS Environment
	 * @param inputDocument          - input
	 * @param parameterMap           - input parameter names/value pairs
	 * @param instrName              - name of the instruction
	 * @return - document after executing the method and the methods routed to
	 * @throws Exception -
	 */
	private static Document executeMethod(final LogReference logRef, final List<org.bson.Document> methodList, final org.bson.Document methodToExecute,
										   final int indexOfMethodToExecute, final YFSEnvironment env, final Document inputDocument,
										   final Map<String, String> parameterMap, String instrName) throws TransformerFactoryConfigurationError, Exception {
		// Set first so that logging done by the executors below refers to this method.
		logRef.currentMethod = methodToExecute;
		final org.bson.Document preprocessInstr = (org.bson.Document) methodToExecute.get("preprocess");
		final org.bson.Document processInstr = (org.bson.Document) methodToExecute.get("process");
		final org.bson.Document routeInstr = (org.bson.Document) methodToExecute.get("route");
		final String strMethodName = methodToExecute.getString("name");
		// Each stage gets its own context; its transaction id is passed into the XSLT and XQuery
		// calls.
		MethodExecContext preProcCtx = new MethodExecContext(instrName, strMethodName, "preprocess");
		MethodExecContext procCtx = new MethodExecContext(instrName, strMethodName, "process");
		MethodExecContext routeCtx = new MethodExecContext(instrName, strMethodName, "route");
		
		// Writes to standard output on every method as well as to the debug log.
		java.lang.System.out.println("Start : Execution for Method Name : " + strMethodName);
        logger.debug("Start : Execution for Method Name : " + strMethodName);
        long startTime = System.currentTimeMillis();
		// A preprocess output replaces the method input as the process input; if preprocess yields
		// null (an unknown type or an empty transform result), the process receives null.
		Document processResult = preprocessInstr == null
				? executeProcess(logRef, processInstr, env, inputDocument, parameterMap, procCtx)
				: executeProcess(logRef, processInstr, env,
						executePreprocess(logRef, preprocessInstr, env, inputDocument, parameterMap, preProcCtx), parameterMap, procCtx);

		// Append the method input to the output of sterling api, sterling
		// service and http service calls
        String processType = processInstr.getString("type");
        // Appends the method input as it was before preprocess, not the preprocessed document;
        // executeProcess has already turned a null result for these three types into
        // <ApiSuccess/>, so there is always a root to append to.
        if (STERLINGAPI.equalsIgnoreCase(processType)
				|| STERLINGSERVICE.equalsIgnoreCase(processType) || HTTPSERVICE.equalsIgnoreCase(processType)) {
			appendMethodInputToOutput(processResult, inputDocument);
		}
        long endTime = System.currentTimeMillis();
        long milliseconds = endTime - startTime;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        String strRemainingMS = Long.toString(milliseconds % 1000);
        logger.debug("End : Execution for Method Name : " + strMethodName +
				". Total time for execution for Method is : " + seconds + " seconds & " + strRemainingMS + " milliseconds.");

		// no more method to be executed.
		if (indexOfMethodToExecute == methodList.size() - 1) {
			// The last method in the list returns at once and its route is never evaluated, even
			// if it names an earlier method.
			return processResult;
		} else {
			// The route is evaluated against the process result, not against the method input.
			String nextMethodName = determineNextMethodName(logRef, routeInstr, processResult, parameterMap, routeCtx);
			logger.debug("Got nextMethodName:" + nextMethodName);
			// Null comes from stop, end or an unknown route type, or from a transform that
			// returned null, and it ends the chain with the current result.
			if (nextMethodName == null) {
				return processResult;
			}
			// This index never passes the end, because the last method has already returned above.
			if (ROUTE_NAME_FOR_NEXT.equals(nextMethodName)) {
				int nextMethodIndx = indexOfMethodToExecute + 1;
				return executeMethod(logRef, methodList, methodList.get(nextMethodIndx), nextMethodIndx, env, processResult,
						parameterMap, instrName);
			}

			// Only a route to the current method's own name is rejected here.
			if (nextMethodName.equals(methodToExecute.getString("name"))) {
				throw new IllegalArgumentException(
						"Route loop detected. Method " + nextMethodName + " is routing back to a method with same name.");
			}

			// Linear search by exact name; with duplicate names the first one in the list wins.
			// Each routed method adds another level of recursion.
			for (int i = 0; i < methodList.size(); i++) {
				if (nextMethodName.equals(methodList.get(i).getString("name"))) {
					return executeMethod(logRef, methodList, methodList.get(i), i, env, processResult, parameterMap, instrName);
				}
			}

			// An unmatched name aborts the whole instruction.
			throw new IllegalArgumentException(
					"Cannot find a method with the name of \"" + nextMethodName + "\". Routing failed.");
		}
	}

	/**
	 * Deep-imports the input's root element into the result document and appends it under a new
	 * SisProcessInput element that becomes the last child of the result root; the result is
	 * changed in place and a null result is returned untouched.
	 */
	private static Document appendMethodInputToOutput(Document processResultDoc, final Document inputDocument)
			throws Exception {
		if (processResultDoc != null) {
			processResultDoc.getDocumentElement().appendChild(processResultDoc.createElement("SisProcessInput"))
					.appendChild(processResultDoc.importNode(inputDocument.getDocumentElement(), true));
		}
		return processResultDoc;
	}

	/**
	 * Runs the route stage through SisProcessExecutor with no YFSEnvironment and casts its result
	 * to the next method name.
	 */
	private static String determineNextMethodName(final LogReference logRef, final org.bson.Document routeInstr,
			final Document postProcessResult, final Map<String, String> parameterMap, final MethodExecContext ctx) throws Exception {
		return (String) new SisProcessExecutor() {

            @Override
			protected Object executeProcessLogic(final org.bson.Document processInstruction, final YFSEnvironment env,
					final Document inputDocument, final Map<String, String> parameterMap) throws Exception {
				return SisEngine.executeRouteLogic(processInstruction, inputDocument, parameterMap, ctx);
			}

		}.execute(logRef,"route",routeInstr, null, postProcessResult, parameterMap, logProcess);
	}

	/**
	 * The lowercased type picks the route; a missing type makes the string switch throw
	 * NullPointerException. For xslt and xquery the transform's string output is the next method
	 * name, so an output of exactly "gotonextifpossible" advances by index and "ShipOrder" jumps
	 * to the method named ShipOrder.
	 */
	protected static String executeRouteLogic(final org.bson.Document routeInstruction, final Document inputDocument,
			final Map<String, String> parameterMap, final MethodExecContext ctx) throws Exception {
		String routeType = routeInstruction.getString("type");
		final String instruction = routeInstruction.getString("instruction");
		String val = null;
		routeType = routeType == null ? null : routeType.toLowerCase();
		switch (routeType) {
		case NEXT:
		case NONE:
			val = ROUTE_NAME_FOR_NEXT;
			break;
		case STOP:
		case END:
			val = null;
			break;
		case XSLT:
			val = transform(inputDocument, instruction, parameterMap, ctx);
			break;
		case XQUERY:
			val = transformXquery(inputDocument, instruction, parameterMap, ctx);
			break;
		default:
			val = null;
			break;
		}
		return val;
	}

	/**
	 * For none this returns the Document itself; for xslt and xquery it returns the result as a
	 * String; any other type falls through and returns null. Callers accept both Document and
	 * String results.
	 */
	private static Object transformXsltOrXquery(String processType, final String instruction,
			final Document inputDocument, final Map<String, String> parameterMap, final MethodExecContext methCtx) throws Exception {
		processType = processType == null ? null : processType.toLowerCase();
		String resultXmlString = null;
		switch (processType) {
		case NONE:
			return inputDocument;
		case XSLT:
			resultXmlString = transform(inputDocument, instruction, parameterMap, methCtx);
			break;
		case XQUERY:
			resultXmlString = transformXquery(inputDocument, instruction, parameterMap, methCtx);
			break;
		}
		return resultXmlString;
	}

	/**
	 * Runs preprocess through SisProcessExecutor and normalises the result: a Document passes
	 * through, null or an empty string becomes null, and any other string is parsed into a
	 * Document.
	 */
	private static Document executePreprocess(final LogReference logRef, final org.bson.Document preprocess, final YFSEnvironment env,
											   final Document inputDocument, final Map<String, String> parameterMap, final MethodExecContext methCtx) throws Exception {
		Object result = new SisProcessExecutor() {

            @Override
			protected Object executeProcessLogic(final org.bson.Document processInstruction, final YFSEnvironment env,
					final Document inputDocument, final Map<String, String> parameterMap)
					throws TransformerFactoryConfigurationError, Exception {

				return SisEngine.executePreprocessorLogic(env, processInstruction, inputDocument, parameterMap, methCtx);
			}

		}.execute(logRef,"preprocess",preprocess, env, inputDocument, parameterMap, logProcess);

		return result instanceof Document ? (Document) result
				: (result == null || ((String) result).length() == 0) ? null : XmlUtil.getDocument((String) result);
	}

	/**
	 * Unlike the process stage, an unsupported preprocess type returns null instead of throwing; a
	 * missing type still throws NullPointerException in the switch.
	 */
	private static Object executePreprocessorLogic(final YFSEnvironment env, final org.bson.Document preprocess,
			final Document inputDocument, final Map<String, String> parameterMap, final MethodExecContext ctx)
			throws TransformerFactoryConfigurationError, Exception {

        String preProcessType = preprocess.getString("type");
		final String instruction = preprocess.getString("instruction");
		preProcessType = preProcessType == null ? null : preProcessType.toLowerCase();
		switch (preProcessType) {
		case NONE:
			return inputDocument;
		case XSLT:
		case XQUERY:
			return transformXsltOrXquery(preProcessType, instruction, inputDocument, parameterMap, ctx);
		}
		return null;
	}

	/**
	 * Runs the process stage through the executor and converts its result the same way as
	 * preprocess.
	 */
	private static Document executeProcess(final LogReference logRef, final org.bson.Document mainProcess, final YFSEnvironment env,
										   final Document inputDocument, final Map<String, String> parameterMap, final MethodExecContext methCtx) throws Exception {

		Object result = new SisProcessExecutor() {

            @Override
			protected Object executeProcessLogic(final org.bson.Document processInstruction, final YFSEnvironment env,
					final Document inputDocument, final Map<String, String> parameterMap)
					throws TransformerFactoryConfigurationError, Exception {

				return SisEngine.executeProcessLogic(processInstruction, env, inputDocument, parameterMap, methCtx);
			}

		}.execute(logRef,"process",mainProcess, env, inputDocument, parameterMap, logProcess);

		Document resultDoc = result instanceof Document ? (Document) result
				: (result == null || ((String) result).length() == 0) ? null : XmlUtil.getDocument((String) result);

		// Sterling and HTTP calls that return nothing are reported as an empty <ApiSuccess/>
		// document, so that later steps always have a document to work on.
		if ((STERLINGAPI.equalsIgnoreCase(mainProcess.getString("type"))
				|| STERLINGSERVICE.equalsIgnoreCase(mainProcess.getString("type"))
				|| HTTPSERVICE.equalsIgnoreCase(mainProcess.getString("type"))) && resultDoc == null) {
			resultDoc = XmlUtil.getDocument("<ApiSuccess/>");
		}
		return resultDoc;
	}

	/**
	 * Dispatches on the lowercased process type; transform types go to transformXsltOrXquery, the
	 * two Sterling types share one caller, and an unknown type throws IllegalArgumentException.
	 */
	private static Object executeProcessLogic(final org.bson.Document mainProcess, final YFSEnvironment env,
			final Document inputDocument, final Map<String, String> parameterMap, final MethodExecContext methCtx) throws Exception {

        String processType = mainProcess.getString("type");
		final String instruction = mainProcess.getString("instruction");

		processType = processType == null ? null : processType.toLowerCase();
		switch (processType) {
		case NONE:
		case XSLT:
		case XQUERY:
			return transformXsltOrXquery(processType, instruction, inputDocument, parameterMap, methCtx);
		case STERLINGSERVICE:
		case STERLINGAPI:

			Document outputTemplate;
			final String outputTemplateString = mainProcess.getString("outputTemplate");
			// A missing or empty outputTemplate passes null to the Sterling call.
			if (outputTemplateString == null || outputTemplateString.length() == 0) {
				outputTemplate = null;
			} else {
				outputTemplate = XmlUtil.getDocument(outputTemplateString);
			}
			// The instruction holds the API or service name; the boolean tells the caller whether
			// it is a service (true) or an API (false).
			return SisSterlingApiCaller.invoke(env, mainProcess.getString("instruction"),
					STERLINGSERVICE.equals(processType), inputDocument, outputTemplate);

		case HTTPSERVICE:

			// Only the HTTP call receives the service's parameter map.
			return SisWebServiceClient.invoke(env, mainProcess.getString("instruction"), inputDocument,
					parameterMap);

		}
       throw new IllegalArgumentException("Unknow process type of " + processType);
	}
	/**
	 * Passes the service property map and the method's transaction id to the XSLT 2 helper and
	 * returns the result as text.
	 */
	private static String transform(final Document inputDocument, final String xslt,
			final Map<String, String> sterlingServicePropertyMap, final MethodExecContext methCtx) throws Exception {
				return Xslt2Util.xslt2TransformToString(inputDocument, xslt, sterlingServicePropertyMap, methCtx.getMethodTranId());
	}

	/**
	 * The XQuery counterpart of transform, with the same arguments.
	 */
	private static String transformXquery(final Document inputDocument, final String xquery,
			final Map<String, String> sterlingServicePropertyMap, final MethodExecContext methCtx) throws SaxonApiException {
		return XQueryUtil.evaluteXQuery(inputDocument, xquery, sterlingServicePropertyMap, methCtx.getMethodTranId());
	}

	/**
	 * Searches the config database collection for a document whose "name" equals the instruction
	 * name exactly; only the first match is used, and null comes back when none exists.
	 */
	private org.bson.Document findInstruction(final String instructionName) {

		Map<String, String> cfgMap = null;
		if (isInExternalServer()) {
			cfgMap = context.getCfgDbProp();
		} else {
			cfgMap = SisPropUtil.getCfgDbProp();
		}
		MongoCollection<org.bson.Document> sisInstructions = MongoUtil.getCollection(cfgMap, false);
		FindIterable<org.bson.Document> searchResult = sisInstructions
				.find(new org.bson.Document("name", instructionName));
		return searchResult.first();
	}

	/**
	 * Copies every service property into a fresh propertyMap and picks out the instruction name;
	 * null properties throw IllegalArgumentException and a missing or blank name throws
	 * YFSException.
	 */
	private String getInstructionName(final Properties prop) throws YFSException {
		if (prop == null) {
			throw new IllegalArgumentException(
					"No arugment was set on the Sterling Extened API. Please set the \"InstructionName\" argument in the Extened API");
		} else {
            Enumeration<Object> propKeys = prop.keys();
            propertyMap = new HashMap<String, String>();
            String instructionName = null;
            while (propKeys.hasMoreElements()) {
                String key = propKeys.nextElement().toString();
                String propVal = getPropertyValue(key);
                propertyMap.put(key, propVal);
                // && binds tighter than ||, so "InstructionName" always overwrites while
                // "SisInstructionName" is only taken if nothing was found yet: with
                // SisInstructionName=A and InstructionName=B the result is B in either enumeration
                // order.
                if (instructionName == null && "sisinstructionname".equalsIgnoreCase(key)
                        || "instructionname".equalsIgnoreCase(key)) {
                    instructionName = propVal;
                }
            }

            // In external mode the name always comes from the instruction context, which must have
            // been set through setInstructionContext.
            if (isInExternalServer()) {
                instructionName = getInstructionContext().getInstructionName();
            }

            if (instructionName == null || instructionName.length() == 0) {
                throw new YFSException("SisInstructionName or InstructionName is not set or set to blank");
            }

            return instructionName;
        }
	}

    /**
     * Returns "FILE" or "DB" as written in the property, or as given by the SIS_FILE_LOCATION
     * common code when the property is "COMMON_CODE"; external mode returns the context's value
     * unchecked. Any other value or an exception gives "DB".
     */
    private static String getInstructionsLocation(YFSEnvironment env) {
        if (isInExternalServer()) {
            return context.getFileLocation();
        } else {
            try {
                String strFileLoc = SterlingPropertyUtil.getSterlingProperty(env, "sisFileLocation", "DB");
                if ("FILE".equalsIgnoreCase(strFileLoc) || "DB".equalsIgnoreCase(strFileLoc)) {
                    return strFileLoc;
                } else if ("COMMON_CODE".equalsIgnoreCase(strFileLoc)) {
                    logger.info("Determining the sisFileLocation flag from CommonCode");
                    String strFileLocation = SterlingPropertyUtil.getSterlingCommonCodeValue(env, "SIS_FILE_LOCATION", "DB");
                    if ("FILE".equalsIgnoreCase(strFileLocation) || "DB".equalsIgnoreCase(strFileLocation)) {
                        return strFileLocation;
                    }
                } else {
                    // any other value defaults to DB
                    return "DB";
                }
            } catch (Exception e) {
                logger.info("Error determining the sisFileLocation flag. Defaulting to DB", e);
                return "DB"; // default to DB.
            }
        }

        // Reached when the common code holds something other than FILE or DB.
        return "DB";
    }

    public static boolean isInExternalServer() {
        return isInExternalServer;
    }

    /**
     * Static, so it switches every instance; setExecutionContext must be called as well, because
     * the context is read whenever this flag is true.
     */
    public static void setInExternalServer(boolean isInExternalServer) {
        SisEngine.isInExternalServer = isInExternalServer;
    }

	public static void setExecutionContext(final ExecutionContext ctx) {
		SisEngine.context = ctx;
	}

	public static ExecutionContext getExecutionContext() {
		return SisEngine.context;
	}

	/**
	 * Per instance; only read in external mode, by getInstructionName.
	 */
	public void setInstructionContext(final InstructionContext insCtx) {
		instructionCtx = insCtx;
	    
	}

	public InstructionContext getInstructionContext() {
		return instructionCtx;
	}

	// External execution logic
	private Document invokeHTTPService(YFSEnvironment env, Document inDoc) {
		// Forwards the call to the external SIS server and returns its XML reply as this service's
		// output.
		try {
			// Envelope: each service property becomes an attribute on Properties, and the input's
			// root element is deep-copied under Payload.
			Document newInDoc = XmlUtil.getDocument("<SISInput><Properties/><Payload/></SISInput>");
			Element rootEl = newInDoc.getDocumentElement();
			Element propsEl = (Element) XmlUtil.getChildNodeByName(rootEl, "Properties", false);
			for (Object key : property.keySet()) {
				propsEl.setAttribute((String) key, property.getProperty((String) key));
			}

			// Also validates the instruction name and refills propertyMap; in this branch the name
			// always comes from the properties.
			String instrName = getInstructionName(property);
			Element payloadEl = (Element) XmlUtil.getChildNodeByName(rootEl, "Payload", false);
			payloadEl.appendChild(newInDoc.importNode(inDoc.getDocumentElement(), true));
			String sisUrl = SterlingPropertyUtil.getSterlingProperty(env, "sis.external.url", null);
			if (StringUtils.isBlank(sisUrl)) {
				String errXml = "<Errors><Error ErrorCode='SISERROR' ErrorDescription='SIS Server URL is not set in properties'/></Errors>";
				throw new YFSException(errXml);
			}

			// The instruction name becomes the last path segment: a base value X and the name
			// OrderFlow give X/OrderFlow.
			sisUrl = sisUrl + "/" + instrName;
			String apiKey = SterlingPropertyUtil.getSterlingProperty(env, "sis.external.api.key", null);
			// A new client and a single-connection manager are built for each call and closed after it.
			CloseableHttpClient httpClient = getHttpClient();
			HttpPost post = new HttpPost(sisUrl);
			post.setHeader(new BasicHeader("Content-Type", "application/xml"));
			// The API key header is only sent when the property is non-blank.
			if (StringUtils.isNotBlank(apiKey)) {
				post.setHeader(new BasicHeader("SIS-API-KEY", apiKey));
			}

			StringEntity entity = new StringEntity(XmlUtil.getXmlString(newInDoc), StandardCharsets.UTF_8);
			post.setEntity(entity);
			// The response is closed by try-with-resources and the client by the finally block, on
			// success and on failure alike.
			try (CloseableHttpResponse resp = httpClient.execute(post)) {
				// A non-200 status is raised as an error, like a missing URL.
				if (resp.getStatusLine().getStatusCode() != 200) {
					throw new YFSException("<Errors><Error ErrorCode='SISERROR' ErrorDescription='SIS Server answered status "
							+ resp.getStatusLine().getStatusCode() + "'/></Errors>");
				} else {
					// The whole response body is read as UTF-8 and parsed as XML.
					return XmlUtil.getDocument(EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8));
				}
			} finally {
				httpClient.close();
			}

		} catch (IllegalArgumentException | ParserConfigurationException | SAXException | IOException
				| KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			// Only the listed exception types are wrapped here; the YFSException thrown for a
			// missing URL or a non-200 status is not in the list and propagates with its own error
			// XML.
			String errMsg = generateErrorMessage("SISERROR", e);
			throw new YFSException(errMsg);
		}
	}

	/**
	 * Builds an Errors/Error document holding the code, the exception message and a Stack child
	 * with the full stack trace; a null exception gives "unknown error" and no Stack, and if the
	 * template itself cannot be parsed a fixed XMLERROR document is returned.
	 */
	private String generateErrorMessage(String errorCode, Exception e) {
		String errXml = "<Errors><Error ErrorCode='' ErrorDescription=''></Error></Errors>";
		Document errDoc;
		try {
			errDoc = XmlUtil.getDocument(errXml);
		} catch (IllegalArgumentException | ParserConfigurationException | SAXException | IOException e1) {
			logger.error("Error in XML Operation", e1);
			return "<Errors><Error ErrorCode='XMLERROR' ErrorDescription='unknown'></Error></Errors>";
		}
		Element errorEl = XmlUtil.getFirstChildElement(errDoc.getDocumentElement());
		errorEl.setAttribute("ErrorCode", errorCode);
		String message = e != null ? e.getMessage() : "unknown error";
		errorEl.setAttribute("ErrorDescription", message);

		if (null != e) {
			Element stackEl = errDoc.createElement("Stack");
			String trace = ExceptionUtils.getStackTrace(e);
			stackEl.setTextContent(trace);
			errorEl.appendChild(stackEl);
		}

		return XmlUtil.getXmlString(errDoc);
	}

	/**
	 * Uses the JVM's default SSL context for https and a plain factory for http;
	 * BasicHttpClientConnectionManager holds one connection, which is enough because each client
	 * serves one request and is then closed by the caller.
	 */
	private CloseableHttpClient getHttpClient()
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		SSLContext sslContext = SSLContexts.createDefault();
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory>create().register("https", sslsf)
				.register("http", new PlainConnectionSocketFactory()).build();

		BasicHttpClientConnectionManager connectionManager =
				new BasicHttpClientConnectionManager(socketFactoryRegistry);
		return HttpClients.custom().setSSLSocketFactory(sslsf)
				.setConnectionManager(connectionManager).build();
	}

    /**
     * Stays true until setupDevMode first runs.
     */
    public static boolean isDevMode() {
        return isDevMode;
    }
}
