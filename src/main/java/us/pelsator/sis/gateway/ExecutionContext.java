package us.pelsator.sis.gateway;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the settings for the config store, the log store, file logging and the HTTP API.
 * SISRestController fills it from SISConfigProperties and hands it to
 * SisEngine.setExecutionContext.
 */
public class ExecutionContext {
	private String configURI;
	private String configDbName;
	private String configCollectionName;
	private String configUser;
	private String configPassword;
	private String config;
	/**
	 * The boxed Boolean flags stay null until they are set. Code that unboxes them must handle
	 * null when the property is absent.
	 */
	private Boolean isSecureHTTP;
	
	private String logURI;
	private String logDbName;
	private String logCollectionName;
	private String logUser;
	private String logPassword;
	private String logconfig;
	private Boolean isLogEnabled;

	private Boolean isFileLoggingEnabled;
	
	private String fileLocation;
	
	private String httpApiUrl;
	private String apiProtocol;
	private String httpUserId;
	private String httpPassword;
	private String relogin;
	
	private Boolean isDevMode;
	
	/**
	 * @return the configURI
	 */
	public String getConfigURI() {
		return configURI;
	}
	/**
	 * @param configURI the configURI to set
	 */
	public void setConfigURI(String configURI) {
		this.configURI = configURI;
	}
	/**
	 * @return the configDbName
	 */
	public String getConfigDbName() {
		return configDbName;
	}
	/**
	 * @param configDbName the configDbName to set
	 */
	public void setConfigDbName(String configDbName) {
		this.configDbName = configDbName;
	}
	/**
	 * @return the configCollectionName
	 */
	public String getConfigCollectionName() {
		return configCollectionName;
	}
	/**
	 * @param configCollectionName the configCollectionName to set
	 */
	public void setConfigCollectionName(String configCollectionName) {
		this.configCollectionName = configCollectionName;
	}
	/**
	 * @return the configUser
	 */
	public String getConfigUser() {
		return configUser;
	}
	/**
	 * @param configUser the configUser to set
	 */
	public void setConfigUser(String configUser) {
		this.configUser = configUser;
	}
	/**
	 * @return the configPassword
	 */
	public String getConfigPassword() {
		return configPassword;
	}
	/**
	 * @param configPassword the configPassword to set
	 */
	public void setConfigPassword(String configPassword) {
		this.configPassword = configPassword;
	}
	/**
	 * @return the config
	 */
	public String getConfig() {
		return config;
	}
	/**
	 * @param config the config to set
	 */
	public void setConfig(String config) {
		this.config = config;
	}
	/**
	 * @return the logURI
	 */
	public String getLogURI() {
		return logURI;
	}
	/**
	 * @param logURI the logURI to set
	 */
	public void setLogURI(String logURI) {
		this.logURI = logURI;
	}
	/**
	 * @return the logDbName
	 */
	public String getLogDbName() {
		return logDbName;
	}
	/**
	 * @param logDbName the logDbName to set
	 */
	public void setLogDbName(String logDbName) {
		this.logDbName = logDbName;
	}
	/**
	 * @return the logCollectionName
	 */
	public String getLogCollectionName() {
		return logCollectionName;
	}
	/**
	 * @param logCollectionName the logCollectionName to set
	 */
	public void setLogCollectionName(String logCollectionName) {
		this.logCollectionName = logCollectionName;
	}
	/**
	 * @return the logUser
	 */
	public String getLogUser() {
		return logUser;
	}
	/**
	 * @param logUser the logUser to set
	 */
	public void setLogUser(String logUser) {
		this.logUser = logUser;
	}
	/**
	 * @return the logPassword
	 */
	public String getLogPassword() {
		return logPassword;
	}
	/**
	 * @param logPassword the logPassword to set
	 */
	public void setLogPassword(String logPassword) {
		this.logPassword = logPassword;
	}
	/**
	 * @return the logconfig
	 */
	public String getLogconfig() {
		return logconfig;
	}
	/**
	 * @param logconfig the logconfig to set
	 */
	public void setLogconfig(String logconfig) {
		this.logconfig = logconfig;
	}
	/**
	 * @return the isLogEnabled
	 */
	public Boolean getIsLogEnabled() {
		return isLogEnabled;
	}
	/**
	 * @param isLogEnabled the isLogEnabled to set
	 */
	public void setIsLogEnabled(Boolean isLogEnabled) {
		this.isLogEnabled = isLogEnabled;
	}
	/**
	 * @return the fileLocation
	 */
	public String getFileLocation() {
		return fileLocation;
	}
	/**
	 * @param fileLocation the fileLocation to set
	 */
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	
	/**
	 * Builds a new map on every call, keyed URI, DB, COLLECTION, USER, PASSWORD and SISCONFIG.
	 * Unset fields are stored as null values, which HashMap accepts. Readers look entries up by
	 * these exact key strings, so renaming a key breaks them.
	 */
	public Map<String, String> getCfgDbProp() {
		Map<String, String> cfgProperties = new HashMap<String, String>(5);
		cfgProperties.put("URI", getConfigURI());
		cfgProperties.put("DB", getConfigDbName());
		cfgProperties.put("COLLECTION", getConfigCollectionName());
		cfgProperties.put("USER", getConfigUser());
		cfgProperties.put("PASSWORD", getConfigPassword());
		cfgProperties.put("SISCONFIG", getConfig());
		return cfgProperties;
	}
	
	/**
	 * Uses the same six keys as getCfgDbProp. URI through PASSWORD come from the log store fields,
	 * while SISCONFIG carries the same getConfig() value that getCfgDbProp uses.
	 */
	public Map<String, String> getLogDbProp() {
		Map<String, String> logProperties = new HashMap<String, String>(5);
		logProperties.put("URI", getLogURI());
		logProperties.put("DB", getLogDbName());
		logProperties.put("COLLECTION", getLogCollectionName());
		logProperties.put("USER", getLogUser());
		logProperties.put("PASSWORD", getLogPassword());
		logProperties.put("SISCONFIG", getConfig());
		return logProperties;
	}
	/**
	 * @return the isFileLoggingEnabled
	 */
	public Boolean getIsFileLoggingEnabled() {
		return isFileLoggingEnabled;
	}
	/**
	 * @param isFileLoggingEnabled the isFileLoggingEnabled to set
	 */
	public void setIsFileLoggingEnabled(Boolean isFileLoggingEnabled) {
		this.isFileLoggingEnabled = isFileLoggingEnabled;
	}
	/**
	 * @return the isSecureHTTP
	 */
	public Boolean getIsSecureHTTP() {
		return isSecureHTTP;
	}
	/**
	 * @param isSecureHTTP the isSecureHTTP to set
	 */
	public void setIsSecureHTTP(Boolean isSecureHTTP) {
		this.isSecureHTTP = isSecureHTTP;
	}
	
	
	/**
	 * Returns a new mutable map holding only the HTTP API settings that are set. A null, empty or
	 * whitespace-only value leaves its key out rather than mapping it to null or "". apiProtocol
	 * and isDevMode are never included.
	 */
	public Map<?, ?> getYIFProps() {
		Map<String, String> props = new HashMap<String, String>();
		 
		// With a single argument, isNoneBlank is true only for a string with at least one
		// non-whitespace character. For example, "  " is skipped and " x " is stored unchanged.
		if(StringUtils.isNoneBlank(getHttpApiUrl())) {
			props.put("yif.httpapi.url", getHttpApiUrl());
		}
		
		if(StringUtils.isNoneBlank(getHttpUserId())) {
			props.put("yif.httpapi.userid", getHttpUserId());
		}
		
		if(StringUtils.isNoneBlank(getHttpPassword())) {
			props.put("yif.httpapi.password", getHttpPassword());
		}
		
		if(StringUtils.isNoneBlank(getRelogin())) {
			props.put("yfs.relogin", getRelogin());
		}
		
		return props;
	}
	/**
	 * @return the httpApiUrl
	 */
	public String getHttpApiUrl() {
		return httpApiUrl;
	}
	/**
	 * @param httpApiUrl the httpApiUrl to set
	 */
	public void setHttpApiUrl(String httpApiUrl) {
		this.httpApiUrl = httpApiUrl;
	}
	/**
	 * @return the apiProtocol
	 */
	public String getApiProtocol() {
		return apiProtocol;
	}
	/**
	 * @param apiProtocol the apiProtocol to set
	 */
	public void setApiProtocol(String apiProtocol) {
		this.apiProtocol = apiProtocol;
	}
	/**
	 * @return the httpUserId
	 */
	public String getHttpUserId() {
		return httpUserId;
	}
	/**
	 * @param httpUserId the httpUserId to set
	 */
	public void setHttpUserId(String httpUserId) {
		this.httpUserId = httpUserId;
	}
	/**
	 * @return the httpPassword
	 */
	public String getHttpPassword() {
		return httpPassword;
	}
	/**
	 * @param httpPassword the httpPassword to set
	 */
	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}
	/**
	 * @return the relogin
	 */
	public String getRelogin() {
		return relogin;
	}
	/**
	 * @param relogin the relogin to set
	 */
	public void setRelogin(String relogin) {
		this.relogin = relogin;
	}
	
	
	public Boolean getIsDevMode() {
		return isDevMode;
	}
	public void setIsDevMode(Boolean isDevMode) {
		this.isDevMode = isDevMode;
	}
}
