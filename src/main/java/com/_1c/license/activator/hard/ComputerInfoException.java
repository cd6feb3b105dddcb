package com._1c.license.activator.hard;

/**
 * Thrown when the description of a computer can't be collected.
 */
public class ComputerInfoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComputerInfoException(String message) {
		super(message);
	}

	public ComputerInfoException(String message, Throwable cause) {
		super(message, cause);
	}
}
