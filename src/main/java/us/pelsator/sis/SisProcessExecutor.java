/*
 * Wraps a subclass's process logic with optional logging to a debug file log and a MongoDB
 * collection. execute decides whether to log, builds a BSON entry describing the input before
 * calling executeProcessLogic, then in its finally block adds the output and writes the entry to
 * the logger, the collection or both. A failure forces both outputs on, records the exception and
 * rethrows it. isFileLoggingEnabled reads the file-logging flag from the execution context outside
 * the app server, and inside it from the getProperty API plus, when needed, a common-code lookup.
 */
package us.pelsator.sis;

import com.quavavex.util.ThrowableUtil;
import com.quavavex.util.XmlUtil;
import com.sterlingcommerce.baseutil.SCXmlUtil;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import us.pelsator.sis.engine.SisSterlingApiCaller;

public abstract class SisProcessExecutor {
	
	static final Logger logger = Logger.getLogger(SisProcessExecutor.class.getName());
	
	private static final String PROPERTY_VALUE = "PropertyValue";
	
	/**
	 * Subclass hook; execute logs and returns its return value, and logs and rethrows any
	 * exception it throws.
	 */
	protected abstract Object executeProcessLogic(Document processInstruction, YFSEnvironment env,
	        org.w3c.dom.Document inputDocument, Map<String, String> parameterMap) throws Exception;
	
	protected Object execute(final LogReference logRef, final String processName, final Document processInstruction,
	        final YFSEnvironment env, final org.w3c.dom.Document inputDocument, final Map<String, String> parameterMap,
	        boolean logToDb) throws Exception {
		
		// An entry is built when either output is on, even though createLogIfNeeded names its flag
		// logToDb.
		Boolean blnGenerateLogs = false;
		Boolean isFileloggingEnabled = isFileLoggingEnabled(env);
		if (isFileloggingEnabled || logToDb) {
			blnGenerateLogs = true;
		}
		
		Document processLogEntry = this.createLogIfNeeded(logRef, processName, processInstruction, inputDocument,
		        blnGenerateLogs);
		
		Object result = null;
		
		try {
			result = executeProcessLogic(processInstruction, env, inputDocument, parameterMap);
		} catch (Exception e) {
			logToDb = true;
			isFileloggingEnabled = true;
			// When logging was off, the entry is built only now, so its inputTime is the failure
			// time, not the start time.
			processLogEntry = (processLogEntry == null)
			        ? createLogIfNeeded(logRef, processName, processInstruction, inputDocument, logToDb)
			        : processLogEntry;
			// result is still null here, so finally records a null output alongside the exception.
			processLogEntry.append("exception", ThrowableUtil.getCompleteMessage(e, true));
			throw e;
		} finally {
			//If log is enabled complete the log entry
			if (processLogEntry != null) {
				processLogEntry.append("outputTime", new Date());
				// DOM results are stored as XML text; anything else is appended as the object
				// itself.
				if (result instanceof Node) {
					processLogEntry.append("output", XmlUtil.getXmlString((Node) result));
				} else {
					processLogEntry.append("output", result);
				}
				//Print the log to the file, if that option is set in the SIS property Value
				if (isFileloggingEnabled) {
					logger.debug("Debug : Statement : Is");
					logger.debug("bson-start " + processLogEntry.toJson() + " bson-end");
				}
				//Log into MongoDB 
				if (logToDb) {
					try {
						logRef.logCollection.insertOne(processLogEntry);
					} catch (Exception exp) {
						logger.debug(
						        "Logs cannot be stored in Mongo DB as the instance does not exist / not responding.");
					}
				}
			}
		}
		
		return result;
	}
	
	private Document createLogIfNeeded(final LogReference logRef, final String processName,
	        Document processInstruction, final org.w3c.dom.Document inputDocument, final boolean logToDb) {
		
		Document processLogEntry = null;
		if (logToDb) {
			processLogEntry = new Document();
			SisProcessExecutor.createLogEntryForInput(processLogEntry, logRef, processName, processInstruction,
			        inputDocument);
		}
		
		return processLogEntry;
		
	}
	
	/**
	 * Reads logRef.currentMethod, so it must be set before any entry is created.
	 */
	private static void createLogEntryForInput(final Document logEntry, final LogReference logRef,
	        final String processName, Document processInstruction, final org.w3c.dom.Document inputDocument) {
		logEntry.append("instructionId", logRef.instruction.get("_id"));
		logEntry.append("instructionName", logRef.instruction.get("name"));
		logEntry.append("methodId", logRef.currentMethod.get("methodId"));
		logEntry.append("methodName", logRef.currentMethod.getString("name"));
		logEntry.append("process", processName);
		logEntry.append("processType", processInstruction.getString("type"));
		logEntry.append("processInstruct", processInstruction.getString("instruction"));
		logEntry.append("inputTime", new Date());
		logEntry.append("input", XmlUtil.getXmlString(inputDocument));
	}
	
	private static Boolean isFileLoggingEnabled(YFSEnvironment env) {
		//When running outside the app server, take the flag from the execution context
		if (SisEngine.isInExternalServer()) {
			return SisEngine.getExecutionContext().getIsFileLoggingEnabled();
		}
		org.w3c.dom.Document docOutApi = null;
		Element eleOutApi = null;
		org.w3c.dom.Document docInApi = SCXmlUtil.createDocument("GetProperty");
		Element eleInApi = docInApi.getDocumentElement();
		eleInApi.setAttribute("PropertyName", "sisFileLogEnabled");
		try {
			docOutApi = SisSterlingApiCaller.invoke(env, "getProperty", false, docInApi, docInApi);
			eleOutApi = docOutApi.getDocumentElement();
			// Y and N are matched case-insensitively; COMMON_CODE defers to the CodeValue of the
			// CommonCode child, where only N disables file logging.
			if ("Y".equalsIgnoreCase(eleOutApi.getAttribute(PROPERTY_VALUE))) {
				return true;
			} else if ("N".equalsIgnoreCase(eleOutApi.getAttribute(PROPERTY_VALUE))) {
				return false;
			} else if ("COMMON_CODE".equalsIgnoreCase(eleOutApi.getAttribute(PROPERTY_VALUE))) {
				SisProcessExecutor.logger.info("Determining the sislogenabled flag from CommonCode");
				docInApi = SCXmlUtil.createDocument("CommonCode");
				eleInApi = docInApi.getDocumentElement();
				eleInApi.setAttribute("CodeType", "SIS_FILE_LOG_ENABLED");
				docOutApi = SisSterlingApiCaller.invoke(env, "getCommonCodeList", false, docInApi, null);
				eleOutApi = docOutApi.getDocumentElement();
				if ("N".equalsIgnoreCase(
				        SCXmlUtil.getChildElement(eleOutApi, "CommonCode").getAttribute("CodeValue"))) {
					return false;
				} else {
					return true;
				}
			}
			// Any other PropertyValue, including an empty one, and any exception in either lookup
			// leave file logging on.
			return true;
		} catch (Exception e) {
			SisProcessExecutor.logger.info("Error determining the sislogenabled flag. Defaulting to true", e);
			return true;
		}
	}
	
}
