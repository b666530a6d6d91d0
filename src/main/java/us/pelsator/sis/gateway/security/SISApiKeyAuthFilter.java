package us.pelsator.sis.gateway.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * This SISAPIKeyAuthFilter class is to handle incoming requests to get the required values from headers 
 *
 */
public class SISApiKeyAuthFilter extends AbstractPreAuthenticatedProcessingFilter {

	private String reqHeaderName;

	public SISApiKeyAuthFilter(String reqHeaderName) {
		this.reqHeaderName = reqHeaderName;
	}
	
	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
		// The named header's value becomes the principal. A missing header gives null, and the
		// base filter then skips authentication.
		return request.getHeader(reqHeaderName);
	}

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
		// A fixed placeholder, since the header alone carries the value.
		return "N/A";
	}

}
