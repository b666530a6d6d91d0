package us.pelsator.sis.gateway.security;

import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;

/**
 * This SpringSecurityInitializer class is to initialize the Spring Security filter chain for incoming requests
 *
 */
public class SpringSecurityInitializer extends AbstractSecurityWebApplicationInitializer {

}
