/*
 * Replays a VuGen script by running the driver named in config.properties with the script path and
 * an output folder.
 */
package com.prirofen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VugenScriptExecutor {

	public void runVugenScript(String fullPath, String region, String applicationName) throws JarExecutorException {
		Properties prop = new Properties();
		try (InputStream input = new FileInputStream("config.properties")) {
			prop.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String driver = prop.getProperty("VugenDriverPath");
		// Results go beside the script in a folder named after the application and region, so
		// target/c/shop/demo.usr with shop and eu-west gives target/c/shop/shop_eu-west.
		String outputFolder = new File(new File(fullPath).getParentFile(), applicationName + "_" + region).getPath();
		System.out.println("Replaying VuGen script : " + fullPath + " , results in " + outputFolder);
		SeleniumScriptExecutor.runProcess(driver, "-usr", fullPath, "-out", outputFolder);
	}
}
