/*
 * Runs as a long-lived worker that pulls script jobs from a region queue on a server and executes
 * them. main calls initialize, which fills the fields from config.properties, and then
 * startExecution, which loops forever. Each pass, authenticate obtains or reuses a JWT, the queue
 * endpoint is polled with it, and any message is unwrapped, parsed as JSON and dispatched by its
 * scripttype. UI designs go to UIScriptExecutor; other types are fetched by downloadFileFromFTP
 * into a customer/application folder under scriptJARFolder, then run by the Selenium or Vugen
 * executor or, for JMeter, handed to Jenkins. The token and its expiry fields are the state shared
 * by authenticate, checkTimeout and the loop.
 */
package com.prirofen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptExecutionController {

	private String serverUrlPrefix;
	private String region;
	private String userDataProfileLocation;
	private String scriptJARFolder;
	private String chromeDriverPath;

	private String ftpHost;
	private String ftpUsername;
	private String ftpPassword;

	private String nodeEmail;
	private String nodePassword;

	/**
	 * Bearer token sent on queue requests and passed to UIScriptExecutor; it is null until the
	 * first login succeeds.
	 */
	private String jwtToken;

	private long jwtTokenCreatedTimestamp;
	/**
	 * Absolute expiry time in epoch milliseconds. It starts at 0, so the first checkTimeout
	 * reports expiry and forces a login.
	 */
	private long jwtTokenExpiresIn;
	/**
	 * Token lifetime in milliseconds, read from config and added to the creation time.
	 */
	private long expiresTimeout;

	/**
	 * initialize must run before startExecution, which never returns.
	 */
	public static void main(String[] args) {
		ScriptExecutionController sc = new ScriptExecutionController();
		sc.initialize();
		sc.startExecution();
	}

	/**
	 * The token is checked on every pass before polling, so an expired token is renewed before the
	 * next request. A failed login is retried every 5 seconds.
	 */
	private void startExecution() {
		while (true) {
			// Authenticate
			boolean isValid = authenticate();

			if (!isValid) {
				try {
					System.out.println("sleep  for 5 secs ");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			// Get message from region queue.
			String urlString = serverUrlPrefix + "/worker/getMessageFromRegionQueue?regionQueueName=" + region;

			URL url = null;
			HttpURLConnection conn = null;
			BufferedReader rd = null;
			String line = "";
			String jsonString = "";
			// Any failure here sets jsonString to null, which the check below turns into a 2
			// second pause and another pass.
			try {
				url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Authorization", "Bearer " + jwtToken);
				conn.setRequestProperty("Accept", "application/json");

				// The stream is opened before the code is read. For an error status,
				// getInputStream throws IOException, which is handled below and yields a null
				// jsonString.
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				int responseCode = conn.getResponseCode();
				System.out.println("Response code : " + responseCode);
				while ((line = rd.readLine()) != null) {
					jsonString += line;
				}
				System.out.println("Response from worker /getMessageFromRegionQueue : " + jsonString);
			} catch (HttpHostConnectException ex) {
				System.err.println("ERROR : Connection to /getMessageFromRegionQueue FAILED");
				jsonString = null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				jsonString = null;
			} catch (ProtocolException e) {
				e.printStackTrace();
				jsonString = null;
			} catch (IOException e) {
				System.out.println("ERROR : Action Controller URL not accessible and returned error : IOException");
				jsonString = null;
			} finally {
				try {
					if (rd != null)
						rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Execute the script if a message is available
			if (jsonString == null) {
				System.err.println("ERROR : JSON string is null, skipping execution");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			} else if (jsonString.equals("") || jsonString.contains("No messages received")
					|| jsonString.contains("'ERROR:null'")) {
				// An empty reply, or the server's no-message or 'ERROR:null' text, means the queue
				// is empty, so the loop waits 5 seconds before polling again.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			} else {

				// The queue returns the message as a quoted string with escaped inner quotes, and
				// these four replacements unwrap it. Example: "{\"status\":\"Runnable\"}" becomes
				// "{'status':'Runnable'}", then {'status':'Runnable'} once bare quotes are
				// dropped, then {"status":"Runnable"}. Finally, doubled backslashes are collapsed.
				// Apostrophes and bare double quotes inside values are converted or dropped by the
				// same steps.
				String jsonStringNew = jsonString.replace("\\\"", "'");
				jsonStringNew = jsonStringNew.replace("\"", "");
				jsonStringNew = jsonStringNew.replace("'", "\"");
				jsonStringNew = jsonStringNew.replace("\\\\", "\\");
				System.out.println("JSON from queue : " + jsonString);
				System.out.println("After change : " + jsonStringNew);
				JSONObject myJsonObject = null;
				JSONObject myScriptJsonObject = null;
				try {
					myJsonObject = new JSONObject(jsonStringNew);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println(
							"ERROR while parsing JSON response from Action Controller, JSON Message : " + jsonStringNew);
				}
				// A message that cannot be parsed is skipped at once, without the 2 second pause.
				if (myJsonObject == null) {
					continue;
				}
				
				System.out.println(" Displaying document inside selenium controller");
				System.out.println(myJsonObject.toString());
				
				try {
					// get throws JSONException for a missing key. That exception is caught at the
					// end of this block, which skips the message and its pause.
					String scripttype = myJsonObject.get("scripttype").toString();
					System.out.println(" Script type is ");
					System.out.println(scripttype);
					
					String applicationName = myJsonObject.get("applicationName").toString();
					String customerName = myJsonObject.get("customerName").toString();
					String scriptversion = myJsonObject.get("scriptversion").toString();

					
					// Only a status of exactly Runnable is executed; any other status is logged
					// and the message is dropped.
					if (myJsonObject.get("status").toString().equals("Runnable")) {						

						try {
							
							// uidesign messages carry the design itself, so the parsed message
							// goes to UIScriptExecutor and no download takes place.
							if (scripttype.equals("uidesign")) {
								myScriptJsonObject = new JSONObject(jsonStringNew);
								UIScriptExecutor uise = new UIScriptExecutor(jwtToken);
								uise.runCustomSelenium(myScriptJsonObject);
							} else {

								// scriptversion is used as the local file name, so a file already
								// present under that name is reused rather than downloaded again.
								String remoteFileLocation = myJsonObject.getString("file_location");
								String fileFullPath = downloadFileFromFTP(customerName, applicationName,
										remoteFileLocation, scriptversion); // scriptversion is the script file name
							
								// Three type names are all treated as Selenium JARs.
								if (scripttype.equals("selenium") || scripttype.equals("scripts") || scripttype.equals("SeleniumScript")) {
									// Execute Selenium
									System.err.println("Selenium JAR will be executed");
									SeleniumScriptExecutor sse = new SeleniumScriptExecutor();
									sse.runSelenium(fileFullPath, region);
	
								} else if (scripttype.equals("VugenScript")) {										
									System.err.println("Vugen script will be executed");
									VugenScriptExecutor vse = new VugenScriptExecutor();
									vse.runVugenScript(fileFullPath, region, applicationName);
	
	
								} else if (scripttype.equals("JmeterScript")) {
									System.out.println("JMeter script will be executed");
	
									// JMeter scripts are not run locally here; jmeterExecution
									// asks Jenkins to run the downloaded path.
									jmeterExecution(fileFullPath, region);								
	
								} else {
									System.err.println("ERROR : Unknown script type : " + scripttype);
								}
							}
						} catch (JarExecutorException e) {
							e.printStackTrace();

							System.out
									.println("ERROR while running JAR file, error message : " + e.getMessage());
						} catch (Exception e) {
						
							// An IllegalArgumentException from requireInsideFolder also lands
							// here, so a message whose names leave the script folder is logged and
							// skipped.
							e.printStackTrace();
							System.out.println("ERROR while running JAR file, error message : " + e.getMessage());
						}

					} else {
						System.out.println("Skipping due to status : " + myJsonObject.get("status").toString());
					}

					// This pause applies after every message that got past parsing and the key
					// lookups, whether it was executed or skipped.
					Thread.sleep(2000);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}// End JSON message check

		}
	}
	
	/**
	 * A fresh executor is created for each script, because invokeJenkins nulls that instance's
	 * properties after use.
	 */
	private void jmeterExecution(String fileFullPath,String region) {
		JMeterScriptExecutor jse = new JMeterScriptExecutor();
		try {

			jse.invokeJenkins(fileFullPath);
			jse = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the worker settings from config.properties in the working directory. If the file
	 * cannot be read, the fields stay null and the error is only printed. expiresTimeout must be
	 * present and numeric, because a NumberFormatException is not caught here and ends main before
	 * polling starts.
	 */
	private void initialize() {

		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream("config.properties");

			// load a properties file
			prop.load(input);

			serverUrlPrefix = prop.getProperty("ServerURLPrefix");
			region = prop.getProperty("Region");
			scriptJARFolder = prop.getProperty("ScriptJARFolder");
			chromeDriverPath = prop.getProperty("ChromeDriverPath");

			ftpHost = prop.getProperty("ftpHost");
			ftpUsername = prop.getProperty("ftpUsername");
			ftpPassword = prop.getProperty("ftpPassword");

			nodeEmail = prop.getProperty("nodeEmail");
			nodePassword = prop.getProperty("nodePassword");
			expiresTimeout = Long.parseLong(prop.getProperty("expiresTimeout"));
			jwtToken = null;

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println("------- Initialized variables --------");
		System.out.println("Region : " + region);
		System.out.println("ServerURLPrefix : " + serverUrlPrefix);
		System.out.println("ScriptJARFolder : " + scriptJARFolder);
		System.out.println("FTP Host : " + ftpHost);
		System.out.println("FTP Username : " + ftpUsername);
		System.out.println("jwt expiresTimeout : " + expiresTimeout);
	}

	/**
	 * All three paths are checked before any folder is created, so names such as ../other, or an
	 * empty customer name, are rejected with IllegalArgumentException. Folders are created one
	 * level at a time with mkdir, which needs scriptJARFolder itself to exist.
	 */
	private String downloadFileFromFTP(String customerName, String applicationName, String remoteFileLocation,
			String scriptFileName) throws JarExecutorException {
		requireInsideFolder(scriptJARFolder + "/", scriptJARFolder + "/" + customerName);
		requireInsideFolder(scriptJARFolder + "/", scriptJARFolder + "/" + customerName + "/" + applicationName);
		requireInsideFolder(scriptJARFolder + "/",
				scriptJARFolder + "/" + customerName + "/" + applicationName + "/" + scriptFileName);

		// Create customer folder if not exists
		String customerFilePath = scriptJARFolder + "/" + customerName;
		File myFolder = new File(customerFilePath);
		System.out.println(customerFilePath + myFolder.exists());
		if (!myFolder.exists())
			myFolder.mkdir();

		// Create application folder if not exists
		String applicationFilePath = scriptJARFolder + "/" + customerName + "/" + applicationName;
		myFolder = new File(applicationFilePath);
		System.out.println(applicationFilePath + myFolder.exists());
		if (!myFolder.exists())
			myFolder.mkdir();

		// Check if script JAR already exists
		String fullPath = applicationFilePath + "/" + scriptFileName;
		File scriptFile = new File(fullPath);
		System.out.println(fullPath + scriptFile.exists());
		if (scriptFile.exists()) {
			return fullPath;
		} else {

			FTPDownloader ftpDownloader = null;
			try {
				ftpDownloader = new FTPDownloader(ftpHost, ftpUsername, ftpPassword);
				ftpDownloader.downloadFile(remoteFileLocation, fullPath);
				System.out.println("FTP File downloaded successfully");
			} catch (Exception e) {
				e.printStackTrace();
				// A failed download removes any partial file, so the existence check above will
				// not reuse it on a later message.
				scriptFile.delete();
				throw new JarExecutorException("FTP download failed : " + e.getMessage());
			} finally {
				// The FTP connection is closed whether the download succeeded or failed.
				if (ftpDownloader != null)
					ftpDownloader.disconnect();
			}
		}
		return fullPath;
	}

	/**
	 * Returns true without any request while the token is unexpired. Otherwise it logs in with the
	 * node email and password and stores the new token and its expiry. Any failure returns false
	 * and leaves the old token in place.
	 */
	private boolean authenticate() {

		boolean isAuthenticationSuccess = false;

		boolean isJWTExpired = checkTimeout();
		if (isJWTExpired == false) {
			// Token still valid
			return true;
		}

		if (jwtToken == null || isJWTExpired == true) {

			JSONObject jsonTokenObj = null;
			try {
				System.out.println("------------ GET NEW TOKEN ------------------");
				String urlString = serverUrlPrefix + "/login/login";
				CloseableHttpClient httpclient = HttpClients.custom().build();

				HttpPost httpPost = new HttpPost(urlString);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", nodeEmail);
				jsonObj.put("password", nodePassword);

				StringEntity entity = new StringEntity(jsonObj.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				CloseableHttpResponse httpResponse = httpclient.execute(httpPost);

				// Response Handler
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = reader.readLine()) != null) {
					response.append(inputLine);
				}

				reader.close();

				httpclient.close();

				System.out.println("---- StartTestService SERVLET : RECIEVED NEW TOKEN :------");
				String responseString = response.toString();
				// A reply containing Invalid credentials counts as a failure. Any other reply must
				// be JSON with data.token; if it is not, the parse error is caught below and false
				// is returned.
				if (responseString != null && !responseString.contains("Invalid credentials")) {
					jsonTokenObj = new JSONObject(responseString);

					JSONObject data = (JSONObject) jsonTokenObj.get("data");
					jwtToken = data.getString("token");
					jwtTokenCreatedTimestamp = System.currentTimeMillis();
					// Example: with expiresTimeout set to 3600000, a token created at time T
					// expires one hour after T.
					jwtTokenExpiresIn = jwtTokenCreatedTimestamp + expiresTimeout;
					System.out.println("New JWT Token Generated");
					isAuthenticationSuccess = true;
				} else {
					System.err.println(
							"ERROR : Invalid credentials for SeleniumController, Authentication failed /login/login");
					isAuthenticationSuccess = false;
				}
			} catch (HttpHostConnectException ex) {
				System.err.println("ERROR : Request /login/login FAILED");
				ex.printStackTrace();
				isAuthenticationSuccess = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				isAuthenticationSuccess = false;
			}
		}
		return isAuthenticationSuccess;
	}

	/**
	 * Both paths are made absolute and normalized before the comparison, so .. segments are
	 * resolved first. Path.startsWith compares whole name elements, so /scripts2/x is not inside
	 * /scripts. The base folder itself is rejected too, which catches empty names.
	 */
	private static void requireInsideFolder(String baseFolder, String path) {
		Path base = new File(baseFolder).toPath().toAbsolutePath().normalize();
		Path target = new File(path).toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("Path is outside the script folder : " + path);
		}
	}

	/**
	 * Returns true once the current time passes the stored expiry; a time exactly equal to the
	 * expiry still counts as valid.
	 */
	private boolean checkTimeout() {
		long currTime = System.currentTimeMillis();

		if (currTime > jwtTokenExpiresIn)
			return true;

		return false;
	}

}
