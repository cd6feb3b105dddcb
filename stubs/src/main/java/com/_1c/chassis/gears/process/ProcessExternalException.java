// Stand-in for an outside process library that can't be had: the failure of an external process.
package com._1c.chassis.gears.process;

/**
 * Thrown when an external process can't be started or waited for.
 */
public class ProcessExternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessExternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
