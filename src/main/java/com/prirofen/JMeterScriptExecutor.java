/*
 * Runs JMeter test plans in two ways. runJMeterScript reads settings from config.properties in the
 * working directory, initialises JMeterUtils and SaveService, loads the .jmx file into a HashTree
 * and runs it on the instance's StandardJMeterEngine. invokeJenkins instead asks a Jenkins server,
 * whose host comes from the same properties file, to run a job with the script path as a query
 * parameter. The prop and input fields are reused by both methods, and finalize shuts the engine
 * down.
 */
package com.prirofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;

public class JMeterScriptExecutor {
	Properties prop = new Properties();
	InputStream input = null;
	private String JMeterHome;
	private String JMeterProperty;

	private File myScriptFile = null;

	/**
	 * One engine per executor instance; configure must receive a test plan before run is called,
	 * and finalize stops it.
	 */
	StandardJMeterEngine jmeter = new StandardJMeterEngine();

	/**
	 * The config is loaded first, so a missing or unreadable config.properties throws
	 * JarExecutorException even when the script path is also bad. A missing script file only
	 * prints an error and returns without throwing.
	 */
	public void runJMeterScript(String fullPath, String region) throws JarExecutorException {
		myScriptFile = new File(fullPath);

		try {
			input = new FileInputStream("config.properties");
			prop.load(input);
			input.close();

			JMeterHome = prop.getProperty("JMeterHome");
			JMeterProperty = prop.getProperty("JMeterProperty");

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			throw new JarExecutorException("config.properties not found : " + e1.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new JarExecutorException("config.properties not readable : " + e.getMessage());
		}

		if (!myScriptFile.exists()) {
			System.err.println("ERROR : File does not exist : " + fullPath);
			return;
		}

		System.out.println(myScriptFile.getAbsolutePath());

		System.out.println("Executing jmeter script  : " + myScriptFile);

		Date scriptStartTime = new Date();

		// JMeter needs its properties file and home directory set before logging, locale and
		// SaveService are initialised, so this order is kept.
		JMeterUtils.loadJMeterProperties(JMeterProperty);
		JMeterUtils.setJMeterHome(JMeterHome); 																				
		JMeterUtils.initLogging();
		JMeterUtils.initLocale();

		try {
			SaveService.loadProperties();
			HashTree testPlanTree = SaveService.loadTree(myScriptFile);

			jmeter.configure(testPlanTree);
			System.out.println("\t" + new Date().toString() + " Running jmeter file");
			// run is called directly rather than on a new thread, so this method blocks until the
			// test plan finishes.
			jmeter.run();
			System.out.println("\t" + new Date().toString() + " Jmeter file completed");

			testPlanTree = null;

		} catch (IOException e) {

			e.printStackTrace();
			throw new JarExecutorException("Jmeter file " + fullPath + " failed : " + e);
		} catch (Exception e) {

			e.printStackTrace();
			throw new JarExecutorException("Jmeter file " + fullPath + " failed : " + e);
		}

		Date scriptEndTime = new Date();
		// Whole seconds, truncated: a run of 125400 ms prints 125.
		long totalExecutionTime = (scriptEndTime.getTime() - scriptStartTime.getTime()) / 1000;
		System.out.println("Script ran for : " + totalExecutionTime + " secs");
	}

	@Override
	public void finalize() {
		// Stops the running test, then the engine, then exits. isActive is read only after that,
		// so the printed value shows whether the engine still reports itself active after
		// shutdown.
		jmeter.stopTest(true);
		StandardJMeterEngine.stopEngineNow();
		jmeter.exit();
		boolean engineActive = jmeter.isActive(); // engine active status
		jmeter = null;
		myScriptFile = null;
		input = null;
		prop=null;
	    
	    System.out.println("jmeter  standard  engine : "+engineActive);
	}
	
	public void invokeJenkins(String fileFullPath) {
		try {
			input = new FileInputStream("config.properties");
			prop.load(input);
			input.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String jmxHost =prop.getProperty("JmxHost");
		
			// The script path is form-encoded so it fits in the query string; for example /data/my
			// test.jmx becomes %2Fdata%2Fmy+test.jmx.
			String url ="http://"+jmxHost+":8080/job/sample/buildWithParameters?token=JENKINS_TOKEN&jmxPath="+URLEncoder.encode(fileFullPath, StandardCharsets.UTF_8);  
			System.out.println(url); 
		
		try {
			
		
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
	 
			String basicAuth = "Basic YWRtaW46YWRtaW4=";
			con.setRequestProperty("Authorization", basicAuth);
			con.setRequestMethod("GET");
	 
			int responseCode = con.getResponseCode();
			System.out.println("GET Response Code :: " + responseCode);
			// Only 201 counts as a triggered job, and any other code is reported as a failure.
			// Neither case throws, so the outcome is only printed.
			if (responseCode == 201) { // success
				System.out.println("Jenkins job triggered success");
			
				con.disconnect();
	 
			} else {
				System.out.println("Jenkins job triggered failed");
				con.disconnect();
			}

			
	 
		} catch (IOException e) {
			// Network errors are printed and not rethrown, so the caller continues either way.
			e.printStackTrace();	 
		}  finally {
			
			input = null;
			prop=null;
		}
	}

}
