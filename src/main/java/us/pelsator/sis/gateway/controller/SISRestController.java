/*
 * Exposes a single XML-in, XML-out POST endpoint that runs a named instruction through SisEngine.
 * Each request parses the body and builds a fresh engine with an InstructionContext from the path
 * name and Properties read from the request. It then extracts the payload element into its own
 * document and executes it. The engine's execution context is held statically and filled from the
 * bound SISConfigProperties only while it is still null, so it is built on the first request and
 * shared by all later ones.
 */
package us.pelsator.sis.gateway.controller;

import java.util.Properties;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import us.pelsator.sis.SisEngine;
import us.pelsator.sis.gateway.ExecutionContext;
import us.pelsator.sis.gateway.InstructionContext;
import us.pelsator.sis.gateway.exception.InstructionNameNotFoundException;
import us.pelsator.sis.gateway.exception.SISException;
import us.pelsator.sis.gateway.properties.SISConfigProperties;
import us.pelsator.sis.util.XmlUtil;

@RestController
@EnableConfigurationProperties(SISConfigProperties.class)
public class SISRestController {
	private static final String PAYLOAD = "Payload";

	private static Logger logger = LoggerFactory.getLogger(SISRestController.class);

	private static final String INSTRUCTION_NAME = "instructionName";

	@Autowired
	private SISConfigProperties configProp;

	/**
	 * The XML root needs a Payload child whose first child element is the instruction input. An
	 * optional Properties child supplies engine properties. A blank instruction name answers 404; any
	 * other failure is logged and surfaces to the caller as a bare SISException.
	 */
	@RequestMapping(value="/invokeSis/{instrName}", method=RequestMethod.POST, consumes=MediaType.APPLICATION_XML_VALUE, produces= MediaType.APPLICATION_XML_VALUE)
	public String invokeSis(@RequestBody String input, @PathVariable String instrName) {
		try {
			Document inDoc = XmlUtil.getDocument(input);
			inDoc.getDocumentElement().getAttribute(INSTRUCTION_NAME);

			if(StringUtils.isBlank(instrName)) {
				throw new InstructionNameNotFoundException();
			}
			SisEngine engine = new SisEngine();

			SisEngine.setInExternalServer(true);
			// Done before execution so the shared context is populated by the time the engine
			// runs.
			setExecutionContextForSisEngine();
			InstructionContext insCtx = new InstructionContext();
			insCtx.setInstructionName(instrName);
			engine.setInstructionContext(insCtx);
			Node payloadNode = XmlUtil.getChildNodeByName(inDoc.getDocumentElement(), PAYLOAD, false);
			Element childNode = XmlUtil.getFirstChildElement(payloadNode);

			Document payloadDoc = XmlUtil.getDocument(childNode, true);
			Properties props = getPropertiesFromInputDocument(inDoc);
			engine.setProperties(props);

			Document outDoc = engine.executeInstruction(null, payloadDoc);
			return XmlUtil.getXmlString(outDoc);
		}catch(InstructionNameNotFoundException e) {
			throw e;
		}catch(TransformerFactoryConfigurationError|Exception e) {
			logger.error("Error caught", e);
			throw new SISException();
		}
	}

	/**
	 * Reads the attributes of the Properties element into a Properties object.
	 */
	private Properties getPropertiesFromInputDocument(Document inDoc) {
		// The cast passes a null result through, which the check below turns into an empty
		// Properties.
		Element propEl = (Element) XmlUtil.getChildNodeByName(inDoc.getDocumentElement(), "Properties", false);
		Properties props = new Properties();
		// An absent Properties element yields an empty, non-null object, so engine.setProperties
		// never receives null from here.
		if(null == propEl) {
			return props;
		}else {
			NamedNodeMap attrMap = propEl.getAttributes();

			// Each attribute becomes one entry: <Properties a="1" b="2"/> gives a=1 and b=2; XML
			// forbids repeated attribute names, so no entry is overwritten.
			for(int i=0; i<attrMap.getLength(); i++) {
				Node attr = attrMap.item(i);
				props.put(attr.getNodeName(), attr.getNodeValue());
			}

			return props;
		}
	}

	private void setExecutionContextForSisEngine() {
		// The context is created only while none exists, so configuration values are taken once
		// and reused by every later request.
		if(null == SisEngine.getExecutionContext()) {
			ExecutionContext ctx = new ExecutionContext();
			// Copies properties with matching names and types; the setters below then assign the
			// listed fields directly, while apiProtocol relies on this copy alone.
			BeanUtils.copyProperties(configProp, ctx);

			ctx.setFileLocation(configProp.getFileLocation());
			ctx.setConfig(configProp.getConfig());
			ctx.setConfigCollectionName(configProp.getConfigCollectionName());
			ctx.setConfigDbName(configProp.getConfigDbName());
			ctx.setConfigPassword(configProp.getConfigPassword());
			ctx.setConfigURI(configProp.getConfigURI());
			ctx.setConfigUser(configProp.getConfigUser());

			ctx.setLogCollectionName(configProp.getLogCollectionName());
			ctx.setLogconfig(configProp.getLogconfig());
			ctx.setLogDbName(configProp.getLogDbName());
			ctx.setLogPassword(configProp.getLogPassword());
			ctx.setLogURI(configProp.getLogURI());
			ctx.setLogUser(configProp.getLogUser());
			ctx.setIsLogEnabled(configProp.getIsLogEnabled());
			ctx.setIsFileLoggingEnabled(configProp.getIsFileLoggingEnabled());
			ctx.setIsSecureHTTP(configProp.getIsSecureHTTP());
			
			ctx.setHttpApiUrl(configProp.getHttpApiUrl());
			ctx.setHttpUserId(configProp.getHttpUserId());
			ctx.setHttpPassword(configProp.getHttpPassword());
			ctx.setRelogin(configProp.getRelogin());
			
			ctx.setIsDevMode(configProp.getIsDevMode());
			// Published only after every field is set.
			SisEngine.setExecutionContext(ctx);
		}
	}
}
