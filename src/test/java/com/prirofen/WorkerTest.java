/*
 * End-to-end tests start Python servers for the queue, FTP and job trigger, copy stdout and stderr
 * into a buffer, and run the worker's main loop on a daemon thread. Most tests drop JSON messages
 * into the region's queue folder and poll for the results: files written, console lines or the job
 * server's log. Other tests call the executors directly, and one reaches private controller
 * members by reflection. All tests share the worker, the buffer and the FTP root, so console
 * checks match text anywhere in the accumulated output.
 */
package com.prirofen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

// Runs the worker as main() starts it, against the Action Controller and Jenkins stand-ins and a real FTP server.
class WorkerTest {

	/**
	 * Collects everything printed by the tests and the worker thread, because both streams are
	 * redirected into it.
	 */
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	static final List<Process> servers = new ArrayList<>();
	static final Properties config = new Properties();
	/**
	 * A timestamped customer name keeps each run's folders under target apart from earlier runs.
	 */
	static final String customer = "customer" + System.currentTimeMillis();
	static final Path SELENIUM_RECORD = Path.of("target", "selenium-region.txt");
	static Path queue, ftp, jenkinsLog;

	// The Selenium JAR the tests serve: records the region it was given.
	public static void main(String[] args) throws IOException {
		// The served JAR names this class as its Main-Class, so the child JVM writes its first
		// argument here, and the test compares that with the configured Region.
		Files.writeString(SELENIUM_RECORD, args[0]);
	}

	@BeforeAll
	static void startWorker() throws Exception {
		config.load(new FileInputStream("config.properties"));
		queue = Files.createTempDirectory("queue");
		ftp = Files.createTempDirectory("ftp");
		jenkinsLog = Files.createTempFile("jenkins", ".log");
		// The queue server gets the temp folder, and send writes messages under its Region
		// subfolder.
		start(Redirect.DISCARD, "stubs/action_controller.py", queue.toString());
		// pyftpdlib serves the ftp temp folder on port 21 with the login taken from
		// config.properties.
		start(Redirect.DISCARD, "-m", "pyftpdlib", "-p", "21", "-u", config.getProperty("ftpUsername"), "-P",
				config.getProperty("ftpPassword"), "-d", ftp.toString());
		// Only the job server's stdout is kept, in jenkinsLog, where the trigger request's
		// parameters are later searched for.
		start(Redirect.to(jenkinsLog.toFile()), "stubs/jenkins.py", "JENKINS_TOKEN", "admin:admin");
		// A fixed pause gives the servers time to bind before the worker connects.
		Thread.sleep(1500);
		PrintStream console = System.out;
		PrintStream both = new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				output.write(b);
			}
		}, true);
		System.setOut(both);
		System.setErr(both);
		// Daemon status lets the JVM exit after the tests even if main never returns.
		Thread worker = new Thread(() -> ScriptExecutionController.main(new String[0]));
		worker.setDaemon(true);
		worker.start();
	}

	static void start(Redirect log, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("/usr/bin/python3"));
		command.addAll(List.of(args));
		servers.add(new ProcessBuilder(command).redirectOutput(log).redirectError(Redirect.DISCARD).start());
	}

	@AfterAll
	static void stopServers() {
		servers.forEach(Process::destroy);
	}

	static void send(String scripttype, String status, String customerName, String script) throws IOException {
		// Writing under a .tmp name and then renaming to .json makes the .json file appear only
		// once it is complete.
		Path folder = Files.createDirectories(queue.resolve(config.getProperty("Region")));
		String name = String.valueOf(System.nanoTime());
		// file_location is the script name with a leading slash, which is the remote path the FTP
		// download uses.
		Files.writeString(folder.resolve(name + ".tmp"), new JSONObject().put("scripttype", scripttype)
				.put("status", status).put("customerName", customerName).put("applicationName", "shop")
				.put("scriptversion", script).put("file_location", "/" + script).toString());
		Files.move(folder.resolve(name + ".tmp"), folder.resolve(name + ".json"));
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 600 tries, about one minute, then checks once more so that
		// a timeout fails the test.
		for (int i = 0; i < 600 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static void awaitOutput(String text) throws Exception {
		await(() -> output.toString().contains(text));
	}

	@Test
	void seleniumJarIsDownloadedOverFtpAndRunWithTheRegion() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, WorkerTest.class.getName());
		// Class-Path points at the test classes, so this otherwise empty JAR can start
		// WorkerTest.main.
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
				new File("target/test-classes/").toURI().toString());
		new JarOutputStream(new FileOutputStream(ftp.resolve("demo.jar").toFile()), manifest).close();

		Files.deleteIfExists(SELENIUM_RECORD);

		send("selenium", "Runnable", customer, "demo.jar");

		await(() -> Files.exists(SELENIUM_RECORD));
		assertEquals(config.getProperty("Region"), Files.readString(SELENIUM_RECORD));
	}

	@Test
	void vugenScriptIsReplayedIntoTheApplicationAndRegionFolder() throws Exception {
		Files.writeString(ftp.resolve("demo.usr"), "Action() { return 0; }");

		send("VugenScript", "Runnable", customer, "demo.usr");

		Path result = Path.of("target", customer, "shop", "shop_" + config.getProperty("Region"), "result.txt");
		await(() -> Files.exists(result));
		assertTrue(Files.readString(result).contains("target/" + customer + "/shop/demo.usr"));
	}

	@Test
	void vugenDriverThatRefusesTheScriptIsAnError() {
		// The script path does not exist, so the configured driver is expected to exit nonzero.
		assertThrows(JarExecutorException.class,
				() -> new VugenScriptExecutor().runVugenScript("target/missing.usr", "eu-west", "shop"));
	}

	@Test
	void jmeterScriptTriggersTheJenkinsJobWithItsPath() throws Exception {
		Files.copy(Path.of("src/test/resources/plan.jmx"), ftp.resolve("plan.jmx"));

		// A name containing a space and an ampersand checks that the path reaches the job log
		// intact.
		send("JmeterScript", "Runnable", customer + " & Sons", "plan.jmx");

		awaitOutput("Jenkins job triggered success");
		assertTrue(Files.readString(jenkinsLog).contains("jmxPath=target/" + customer + " & Sons/shop/plan.jmx"));
	}

	@Test
	void jmxPlanRunsLocallyAndItsSamplersHitTheTarget() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer target = HttpServer.create(new InetSocketAddress(18081), 0);
		target.createContext("/hit", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		target.start();
		try {
			new JMeterScriptExecutor().runJMeterScript("src/test/resources/plan.jmx", "eu-west");
			// The plan is expected to send exactly three requests to /hit on port 18081.
			assertEquals(3, hits.get());

			// A missing plan only prints an error and does not throw, and it sends no requests.
			new JMeterScriptExecutor().runJMeterScript("src/test/resources/missing.jmx", "eu-west");
			awaitOutput("ERROR : File does not exist : src/test/resources/missing.jmx");
			assertEquals(3, hits.get());
		} finally {
			target.stop(0);
		}
	}

	@Test
	void uiDesignedStepsRunInChromeAndAWrongTextIsAnError() throws Exception {
		String page = new File("src/test/resources/sum.html").toURI().toString();
		// The steps type 2 and 3, click #add and verify #sum; the run expecting 5 passes, and the
		// one expecting 6 must fail at step 5.
		String steps = "[{action:open,value:'" + page + "'},{action:type,selector:'#a',value:2},"
				+ "{action:type,selector:'#b',value:3},{action:click,selector:'#add'},"
				+ "{action:verify,selector:'#sum',value:'%s'}]";
		new UIScriptExecutor("token").runCustomSelenium(new JSONObject().put("steps", new JSONArray(String.format(steps, "5"))));

		JarExecutorException error = assertThrows(JarExecutorException.class, () -> new UIScriptExecutor("token")
				.runCustomSelenium(new JSONObject().put("steps", new JSONArray(String.format(steps, "6")))));
		assertTrue(error.getMessage().startsWith("Step 5 : verify #sum 6 failed"));
	}

	@Test
	void messagesTheWorkerMustNotRunAreReported() throws Exception {
		send("selenium", "Done", customer, "demo.jar");
		awaitOutput("Skipping due to status : Done");

		// A customer name of .. must be refused because it leaves the script folder.
		send("selenium", "Runnable", "..", "demo.jar");
		awaitOutput("Path is outside the script folder : target/..");

		Files.writeString(ftp.resolve("other.txt"), "");
		send("other", "Runnable", customer, "other.txt");
		awaitOutput("ERROR : Unknown script type : other");

		// A missing remote file must fail the download and leave neither a run nor a local file.
		send("selenium", "Runnable", customer, "nothere.jar");
		awaitOutput("error message : FTP download failed : FTP download of /nothere.jar refused");
		assertFalse(output.toString().contains("Executing Selenium JAR : target/" + customer + "/shop/nothere.jar"));
		assertFalse(Files.exists(Path.of("target", customer, "shop", "nothere.jar")));
	}

	@Test
	void wrongPasswordGetsNoToken() throws Exception {
		ScriptExecutionController controller = new ScriptExecutionController();
		// Private members are reached by reflection: initialize runs first, and then the password
		// is replaced before authenticate is called.
		Method initialize = ScriptExecutionController.class.getDeclaredMethod("initialize");
		Method authenticate = ScriptExecutionController.class.getDeclaredMethod("authenticate");
		Field password = ScriptExecutionController.class.getDeclaredField("nodePassword");
		initialize.setAccessible(true);
		authenticate.setAccessible(true);
		password.setAccessible(true);
		initialize.invoke(controller);
		password.set(controller, "wrong");

		assertFalse((Boolean) authenticate.invoke(controller));
		awaitOutput("ERROR : Invalid credentials");
	}
}
