/*
 * Holds gateway settings that Spring Boot binds from properties under the "sis.gateway" prefix,
 * one field per key, filled through the setters. The fields fall into groups: connection settings
 * for a configuration store and for a log store (each an address, database name, collection name,
 * user, password and extra option string), a file location, logging and HTTPS switches, an
 * outbound HTTP API (URL, protocol, user, password), a relogin value and a development-mode
 * switch. The class does no checking or defaulting, so every field stays null until its key is
 * supplied.
 */
package us.pelsator.sis.gateway.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * This SISConfigProperties class is to get the property values bound under the "sis.gateway" prefix
 *
 */
@ConfigurationProperties(prefix="sis.gateway")
public class SISConfigProperties {
	
    /**
     * Plain string copied as bound; nothing here checks it against a list of protocols.
     */
    private String protocol;
	/**
	 * The configuration store is reached through this URI, with the database, collection and
	 * credentials fields below it.
	 */
	private String configURI;
	private String configDbName;
	private String configCollectionName;
	private String configUser;
	private String configPassword;
	private String config;
	
	private String fileLocation;
	
	/**
	 * The log store's settings mirror the config* fields; the option string is named logconfig,
	 * with a lowercase c, so its key differs from the config key's pattern.
	 */
	private String logURI;
	private String logDbName;
	private String logCollectionName;
	private String logUser;
	private String logPassword;
	private String logconfig;
	/**
	 * Boolean wrappers rather than primitives, so a missing key leaves null rather than false;
	 * reading one into a boolean without a null check throws NullPointerException.
	 */
	private Boolean isLogEnabled;
	private Boolean isFileLoggingEnabled;
	private Boolean isSecureHTTP;

	/**
	 * The outbound API's address, protocol and basic-auth credentials are kept apart from the
	 * store credentials above.
	 */
	private String httpApiUrl;
	private String apiProtocol;
	private String httpUserId;
	private String httpPassword;
	
	/**
	 * Kept as a String, not a Boolean, so any text is accepted and nothing here interprets it.
	 */
	private String relogin;
	
	private Boolean isDevMode;
	
	public String getHttpApiUrl() {
		return httpApiUrl;
	}

	public void setHttpApiUrl(String httpApiUrl) {
		this.httpApiUrl = httpApiUrl;
	}
	
	public String getApiProtocol() {
		return apiProtocol;
	}

	public void setApiProtocol(String apiProtocol) {
		this.apiProtocol = apiProtocol;
	}

	public String getHttpUserId() {
		return httpUserId;
	}

	public void setHttpUserId(String httpUserId) {
		this.httpUserId = httpUserId;
	}

	public String getHttpPassword() {
		return httpPassword;
	}

	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}

	public String getRelogin() {
		return relogin;
	}

	public void setRelogin(String relogin) {
		this.relogin = relogin;
	}

	
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getConfigURI() {
		return configURI;
	}

	public void setConfigURI(String configURI) {
		this.configURI = configURI;
	}

	public String getConfigDbName() {
		return configDbName;
	}

	public void setConfigDbName(String configDbName) {
		this.configDbName = configDbName;
	}

	public String getConfigCollectionName() {
		return configCollectionName;
	}

	public void setConfigCollectionName(String configCollectionName) {
		this.configCollectionName = configCollectionName;
	}

	public String getConfigUser() {
		return configUser;
	}

	public void setConfigUser(String configUser) {
		this.configUser = configUser;
	}

	public String getConfigPassword() {
		return configPassword;
	}

	public void setConfigPassword(String configPassword) {
		this.configPassword = configPassword;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	
	public String getLogURI() {
		return logURI;
	}

	public void setLogURI(String logURI) {
		this.logURI = logURI;
	}

	public String getLogDbName() {
		return logDbName;
	}

	public void setLogDbName(String logDbName) {
		this.logDbName = logDbName;
	}

	public String getLogCollectionName() {
		return logCollectionName;
	}

	public void setLogCollectionName(String logCollectionName) {
		this.logCollectionName = logCollectionName;
	}

	public String getLogUser() {
		return logUser;
	}

	public void setLogUser(String logUser) {
		this.logUser = logUser;
	}

	public String getLogPassword() {
		return logPassword;
	}

	public void setLogPassword(String logPassword) {
		this.logPassword = logPassword;
	}

	public String getLogconfig() {
		return logconfig;
	}

	public void setLogconfig(String logconfig) {
		this.logconfig = logconfig;
	}

	/**
	 * The JavaBean property name comes from getIsLogEnabled/setIsLogEnabled, so the bound key is
	 * sis.gateway.isLogEnabled (or is-log-enabled), not sis.gateway.logEnabled; the other
	 * is-prefixed flags follow the same pattern.
	 */
	public Boolean getIsLogEnabled() {
		return isLogEnabled;
	}

	public void setIsLogEnabled(Boolean isLogEnabled) {
		this.isLogEnabled = isLogEnabled;
	}
	
	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public Boolean getIsFileLoggingEnabled() {
		return isFileLoggingEnabled;
	}

	public void setIsFileLoggingEnabled(Boolean isFileLoggingEnabled) {
		this.isFileLoggingEnabled = isFileLoggingEnabled;
	}
	
	public Boolean getIsSecureHTTP() {
		return isSecureHTTP;
	}

	public void setIsSecureHTTP(Boolean isSecureHTTP) {
		this.isSecureHTTP = isSecureHTTP;
	}

	public Boolean getIsDevMode() {
		return isDevMode;
	}

	public void setIsDevMode(Boolean isDevMode) {
		this.isDevMode = isDevMode;
	}
	
}
