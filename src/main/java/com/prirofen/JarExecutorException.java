/*
 * Checked error raised when a script step or a script process fails.
 */
package com.prirofen;

public class JarExecutorException extends Exception {

	private static final long serialVersionUID = 1L;

	public JarExecutorException(String message) {
		super(message);
	}
}
