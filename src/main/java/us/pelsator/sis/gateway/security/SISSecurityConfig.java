/*
 * Builds the gateway's only filter chain: an SISApiKeyAuthFilter built with the SIS-API-KEY header
 * name, backed by an inline authentication manager that compares the filter's principal with the
 * configured key. Sessions are never created and CSRF checks are off, so each request is judged on
 * its own header, and any request that fails authentication is refused (GatewayTest expects 403
 * for an absent or wrong key).
 */
package us.pelsator.sis.gateway.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Lets through only requests whose SIS-API-KEY header carries the key set in sis.gateway.api-key.
 */
@Configuration
@EnableWebSecurity
public class SISSecurityConfig {

	private static final String API_KEY_HEADER = "SIS-API-KEY";

	/**
	 * The placeholder has no default, so the context does not start when sis.gateway.api-key is
	 * not set.
	 */
	@Value("${sis.gateway.api-key}")
	private String apiKey;

	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
		SISApiKeyAuthFilter filter = new SISApiKeyAuthFilter(API_KEY_HEADER);
		filter.setAuthenticationManager(authentication -> {
			// The configured key is the receiver of equals, so a null principal is simply unequal
			// and rejected rather than throwing.
			if (!apiKey.equals(authentication.getPrincipal())) {
				throw new BadCredentialsException("The API key was not found or not the expected value.");
			}
			authentication.setAuthenticated(true);
			return authentication;
		});
		http.csrf().disable().sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
				.addFilter(filter).authorizeRequests().anyRequest().authenticated();
		return http.build();
	}
}
