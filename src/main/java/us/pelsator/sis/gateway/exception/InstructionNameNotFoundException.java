/*
 * Marks a request whose instruction name cannot be found; Spring answers it with HTTP 404 and the
 * reason "InstructionName not found".
 */
package us.pelsator.sis.gateway.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 
 * This Exception class is to handle InstructionNameNotFoundException
 *
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "InstructionName not found")
public class InstructionNameNotFoundException extends RuntimeException{

	private static final long serialVersionUID = -8746891733136713904L;

	
		
}
