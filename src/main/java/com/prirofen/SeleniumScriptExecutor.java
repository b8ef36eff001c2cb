/*
 * Runs a downloaded Selenium JAR in a child JVM with the region as its only argument; runProcess
 * is shared with the VuGen executor.
 */
package com.prirofen;

import java.io.IOException;

public class SeleniumScriptExecutor {

	public void runSelenium(String fullPath, String region) throws JarExecutorException {
		System.out.println("Executing Selenium JAR : " + fullPath);
		runProcess("java", "-jar", fullPath, region);
	}

	// Runs the command with its output on the worker's console and waits for it.
	static void runProcess(String... command) throws JarExecutorException {
		try {
			int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
			if (exitCode != 0) {
				throw new JarExecutorException(String.join(" ", command) + " exited with code " + exitCode);
			}
		} catch (IOException | InterruptedException e) {
			// Start failures and interruption become the same checked exception as a nonzero exit,
			// so callers handle one type.
			throw new JarExecutorException(String.join(" ", command) + " could not run : " + e.getMessage());
		}
	}
}
