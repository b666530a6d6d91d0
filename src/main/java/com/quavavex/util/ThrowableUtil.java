package com.quavavex.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ThrowableUtil {

	private ThrowableUtil() {
	}

	/**
	 * The messages of the throwable and of each of its causes, one a line, followed by the stack
	 * trace when withStackTrace is set.
	 */
	public static String getCompleteMessage(final Throwable throwable, final boolean withStackTrace) {
		StringBuilder message = new StringBuilder();
		for (Throwable t : ExceptionUtils.getThrowableList(throwable)) {
			message.append(t.getClass().getName()).append(": ").append(t.getMessage()).append('\n');
		}
		if (withStackTrace) {
			message.append(ExceptionUtils.getStackTrace(throwable));
		}
		return message.toString();
	}
}
