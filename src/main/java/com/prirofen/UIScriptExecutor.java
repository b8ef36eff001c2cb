/*
 * Replays a JSON list of steps in headless Chrome, with the driver path read from
 * config.properties. Steps run in order: each one opens a URL, types into or clicks a CSS-selected
 * element, or checks that element's text. The first failing step ends the run with a
 * JarExecutorException.
 */
package com.prirofen;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

public class UIScriptExecutor {

	private String jwtToken;

	public UIScriptExecutor(String jwtToken) {
		this.jwtToken = jwtToken;
	}

	public void runCustomSelenium(JSONObject script) throws JarExecutorException {
		Properties prop = new Properties();
		try (InputStream input = new FileInputStream("config.properties")) {
			prop.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.setProperty(ChromeDriverService.CHROME_DRIVER_EXE_PROPERTY, prop.getProperty("ChromeDriverPath"));
		ChromeOptions options = new ChromeOptions();
		options.addArguments("--headless", "--no-sandbox");
		WebDriver driver = new ChromeDriver(options);
		JSONArray steps = script.getJSONArray("steps");
		try {
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				String action = step.getString("action");
				// optString gives an empty string for a missing key, so open steps need no
				// selector and click steps need no value.
				String selector = step.optString("selector");
				String value = step.optString("value");
				// This label, such as "Step 5 : verify #sum 6", is the prefix of every failure
				// message for the step.
				String name = "Step " + (i + 1) + " : " + action + " " + selector + " " + value;
				System.out.println(name);
				try {
					switch (action) {
					case "open":
						driver.get(value);
						break;
					case "type":
						driver.findElement(By.cssSelector(selector)).sendKeys(value);
						break;
					case "click":
						driver.findElement(By.cssSelector(selector)).click();
						break;
					case "verify":
						String text = driver.findElement(By.cssSelector(selector)).getText();
						// The text must match exactly, so a page showing 5 checked against value 6
						// fails with "found 5".
						if (!text.equals(value)) {
							throw new JarExecutorException(name + " failed : found " + text);
						}
						break;
					default:
						throw new JarExecutorException(name + " failed : unknown action");
					}
				} catch (WebDriverException e) {
					throw new JarExecutorException(name + " failed : " + e.getMessage());
				}
			}
		} finally {
			// quit runs whether the steps pass or throw, so no Chrome session outlives the run.
			driver.quit();
		}
	}
}
