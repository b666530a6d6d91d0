/*
 * Sends outbound HTTP requests and wraps each reply's status code, reason phrase and body text in
 * a ResponseEntity. The URL-and-method overload uses HttpURLConnection, logs I/O failures and
 * returns null. The YFSEnvironment overload passes a RequestEntity to executeRequestWithJavaNet,
 * which copies its method, headers, basic-auth credentials and optional UTF-8 body onto an
 * HttpURLConnection and lets I/O errors reach the caller. executeRequestWithHttpClient builds an
 * Apache HttpClient through getHttpClient and always sends a POST; the static logger is the only
 * state shared between calls.
 */
package us.pelsator.sis.rest.client;

import com.yantra.yfs.japi.YFSEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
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
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import us.pelsator.sis.rest.http.HttpMethod;
import us.pelsator.sis.rest.http.HttpStatus;
import us.pelsator.sis.rest.http.RequestEntity;
import us.pelsator.sis.rest.http.ResponseEntity;

/**
 * This RestClient class is a simple client to make outbound http requests.
 *
 */
public class RestClient {
	
	static final Logger logger = Logger.getLogger(RestClient.class.getName());

	/**
	 * Execute request.
	 *
	 *
	 * @param restUrl the url to call
	 * @param method the method
	 * @return the response entity, or null on an I/O error, which is logged
	 */
	public ResponseEntity executeRequest(String restUrl, HttpMethod method) {
		
		// Stays null when any step before the entity is built throws IOException; that null is
		// what the caller receives.
		ResponseEntity entity = null;
		HttpURLConnection conn = null;
		
		try{
			URL url = new URL(restUrl);
			conn = (HttpURLConnection) url.openConnection();
			// The enum constant's name is used as the verb; a name HttpURLConnection does not
			// accept raises ProtocolException, an IOException, so the call logs it and returns
			// null.
			conn.setRequestMethod(method.name());
			conn.setRequestProperty("Accept","application/json");
			
			if (method.name().equals("POST")){
				conn.setDoOutput(true);
				conn.getOutputStream().write("abc".getBytes());
			}
			
			// Reading the status line is what sends the request.
			String httpStatusMessage = conn.getResponseMessage();
			int httpStatusCode = conn.getResponseCode();
			
			StringBuilder strBldr = new StringBuilder();
			// getInputStream throws IOException for 4xx and 5xx statuses, whose body is read from
			// the error stream instead.
			InputStream in = httpStatusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null){
				// readLine strips line endings, so a body of "a\nb" is stored as "ab".
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String output;
				while ((output = br.readLine()) != null) {
					strBldr.append(output);
				}
			}
			
			entity =  new ResponseEntity();
			HttpStatus status = new HttpStatus(httpStatusCode, httpStatusMessage);
			entity.setBody(strBldr.toString());
			entity.setHttpStatus(status);
			
		}catch(IOException e){
			logger.error("Error while invoking rest service", e);
		} finally {
			// Runs on success and on failure, releasing the connection even when entity is still
			// null.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return entity;
	}
    
    /**
     * Each call builds a new client that trusts the default JVM trust material.
     */
    private CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
    	// Creating an SSLContext object that uses the default trust material  
    	final SSLContext sslContext = SSLContexts.createDefault();  
    	  
    	// Creating SSLConnectionSocketFactory object  
    	SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);  
    			
    	// Only "https" and "http" are registered, so a URL with any other scheme cannot be
    	// connected through this client.
    	Registry<ConnectionSocketFactory> socketFactoryRegistry = 
    	  RegistryBuilder.<ConnectionSocketFactory> create().register("https", sslsf)
    	  .register("http", new PlainConnectionSocketFactory())  
    	  .build();  
    	  
    	// BasicHttpClientConnectionManager keeps at most one connection open at a time.
    	BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);  
    	  
    	// using the HttpClients class to build HttpClient  
    	return HttpClients.custom().setSSLSocketFactory(sslsf)
    			.setConnectionManager(connectionManager)  
    			.build();
    }
    
    /**
     * The method in reqEntity is not read; every request is a POST. Returns null when building the
     * client or sending fails.
     */
    private ResponseEntity executeRequestWithHttpClient(YFSEnvironment env, RequestEntity reqEntity) {
    	try {   	
	    	// building the HttpClient  
	    	CloseableHttpClient client = getHttpClient(); 
	    	
			// Creating the HttpPost object  
			HttpPost post = new HttpPost(reqEntity.getUrl());
			
			Map<String,String> requestHeaderAttributes = reqEntity.getRequestHeaderAttributesMap();
			requestHeaderAttributes.forEach((k,v) -> {logger.debug("Adding header:" + k +" , " + v); post.setHeader(k,v);});
	
			// Both values must be non-null, non-empty and not only whitespace; a password of " "
			// sends no Authorization header.
			if (StringUtils.isNoneBlank(reqEntity.getUserId(), reqEntity.getPassword())){
				String userPass = reqEntity.getUserId() + ":" + reqEntity.getPassword();
				// For user "svc" and password "pw" the header value is "Basic c3ZjOnB3".
				String auth = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes());
				post.setHeader("Authorization", auth);   
			}
			
			// StringEntity(String) takes no null, so a missing body throws an unchecked exception
			// that the catch below does not handle.
			post.setEntity(new StringEntity(reqEntity.getRequestBody()));
	      	    	      
			CloseableHttpResponse response = client.execute(post);
			
			ResponseEntity respEntity = new ResponseEntity();
			// Reads the whole body into memory, decoding it with the charset from the Content-Type
			// header.
			respEntity.setBody(EntityUtils.toString(response.getEntity()));
			HttpStatus status = new HttpStatus(response.getStatusLine().getStatusCode(), 
								response.getStatusLine().getReasonPhrase());
			respEntity.setHttpStatus(status);
			
			return respEntity;
	    			
    	} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
    		logger.error("Error while invoking rest service", e);
		} 
    	
    	// Reached only after one of the caught exceptions has been logged.
    	return null;
    }
    
    /**
     * IOExceptions propagate from here; a 4xx or 5xx response is answered with its status and body.
     */
    public ResponseEntity executeRequest(YFSEnvironment env, RequestEntity requestEntity) throws IOException {
    	// Requests from this overload always go over java.net.
    	return executeRequestWithJavaNet(env, requestEntity);
    }
   
	/**
	 * Builds the connection in a fixed order: method, headers, auth, body, then the response is
	 * read.
	 */
	private ResponseEntity executeRequestWithJavaNet(YFSEnvironment env, RequestEntity requestEntity) throws IOException {

		ResponseEntity entity = null;
		URL url = new URL(requestEntity.getUrl());
		logger.debug("Hostname ::: " + url.getHost());
		logger.debug("Port ::: " + url.getPort());
		// open connection
		HttpURLConnection conn;
		// Both branches open the same connection, whose type depends on the URL's scheme; the cast
		// only checks that type.
		if (requestEntity.getUrl().startsWith("https://")) {
			conn = (HttpsURLConnection) url.openConnection();
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		// set request method and enable input/output
		conn.setRequestMethod(requestEntity.getHttpMethod());
		// HttpURLConnection sends a GET as a POST when getOutputStream is called, which happens
		// here whenever a body is present.
		conn.setDoOutput(true);
		conn.setDoInput(true);

		Map<String,String> requestHeaderAttributes = requestEntity.getRequestHeaderAttributesMap();
		// Headers must be set before the output stream is opened, since a connected
		// HttpURLConnection rejects further request properties.
		requestHeaderAttributes.forEach((k,v) -> conn.setRequestProperty(k,v));
		
		if (requestEntity.getRequestBody() != null) {
			// Counts bytes, not characters: a body of "{}" gives 2.
			conn.setRequestProperty("Content-Length", String.valueOf(requestEntity.getRequestBody().getBytes().length));
		}

		// Get userId & password from the request entity
		String strUserId = requestEntity.getUserId();
		String strPassword = requestEntity.getPassword();

		// Use basic auth for URL authentication
		if (strUserId != null && strPassword != null) {
			String userpass = strUserId + ":" + strPassword;

			String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
			conn.setRequestProperty("Authorization", basicAuth);
			logger.debug("userId ::: " + strUserId);
		}

		if (requestEntity.getRequestBody() != null) {

			// Opening the output stream connects, so the body must be written after every header
			// is set.
			OutputStream os = conn.getOutputStream();

			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			osw.write(requestEntity.getRequestBody());
			osw.flush();
			osw.close();
			os.close();
		}

		// connect to server
		conn.connect();

		// An IOException here or while reading propagates to the caller.
		String httpStatusMessage = conn.getResponseMessage();
		int httpStatusCode = conn.getResponseCode();

		StringBuilder strBldr = new StringBuilder();
		// 4xx and 5xx statuses carry their body in the error stream; getInputStream would throw.
		InputStream in = httpStatusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String output;
			// Line endings are dropped as in the first overload, so a multi-line body comes back
			// as one line.
			while ((output = br.readLine()) != null) {
				strBldr.append(output);
			}
		}
		
		//disconnect the connection
		conn.disconnect();
		entity = new ResponseEntity();
		HttpStatus status = new HttpStatus(httpStatusCode, httpStatusMessage);
		entity.setBody(strBldr.toString());
		entity.setHttpStatus(status);
		return entity;
	}

}
