/*
 * Unchecked exception that Spring turns into an HTTP 500 response with the reason "Exception
 * encountered" when it escapes a handler.
 */
package us.pelsator.sis.gateway.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This Exception class is to handle SISException
 *
 */
@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "Exception encountered")
public class SISException extends RuntimeException{

	private static final long serialVersionUID = 3308618590857455986L;

		
}
