/*
 * Runs the IDL compiler as a separate JVM in a temporary directory that holds a copy of the idl
 * folder, then checks its output in three ways. Without a src folder the run must end by itself.
 * With one, the twelve generated sources must compile, and the wire names pulled out by regex must
 * match the checked-in stubs and skeletons. Last, the generated grapper classes are loaded through
 * their own class loader and serve two proxies through a name server, and the test probes bad
 * input, routing, error reporting and teardown.
 */
package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.json.simple.JSONObject;
import org.junit.Test;

/** The IDL compiler, run on the shipped IDL in a fresh working directory. */
public class CaDSInterfaceDefinitionLanguageParserTest {

	/**
	 * Captures a function name after "FunctionName" and the nearest Parameter_For_Function_
	 * constant after it, lazily, giving entries such as "name Parameter_For_Function_1".
	 */
	static final Pattern STUB_CALL = Pattern.compile("\"FunctionName\",\\s*\"(\\w+)\"[\\s\\S]*?(Parameter_For_Function_\\d)");
	/**
	 * The lookahead skips case "int" labels, so only function names in the skeleton's switch are
	 * captured, each with the next parameter constant.
	 */
	static final Pattern SKELETON_CASE = Pattern.compile("case\\s*\"(?!int\")(\\w+)\"\\s*:[\\s\\S]*?(Parameter_For_Function_\\d)");
	/**
	 * Has one group only, so wire returns bare function names for it.
	 */
	static final Pattern REBIND = Pattern.compile("\"Function\",\\s*\"(\\w+)\"");

	/**
	 * Returns matches in file order with duplicates kept, so list equality compares both order and
	 * count; for a two-group pattern the groups are joined by a space.
	 */
	static List<String> wire(Path source, Pattern p) throws Exception {
		List<String> found = new ArrayList<String>();
		Matcher m = p.matcher(new String(Files.readAllBytes(source)));
		while (m.find()) {
			found.add(m.groupCount() > 1 ? m.group(1) + " " + m.group(2) : m.group(1));
		}
		return found;
	}

	/**
	 * Set by each compile call and read afterwards by the test that called it and by
	 * generatedCodeServesAndReports.
	 */
	static Path work;

	/** Copies the shipped IDL into a fresh working directory and runs the compiler there. */
	static Process compile(boolean withSrc) throws Exception {
		work = Files.createTempDirectory("idl");
		if (withSrc) {
			Files.createDirectory(work.resolve("src"));
		}
		try (Stream<Path> idl = Files.list(Paths.get("idl"))) {
			for (Path f : idl.collect(Collectors.toList())) {
				Files.copy(f, work.resolve(f.getFileName()));
			}
		}
		// The child JVM uses this JVM's java.home and class path, and the working directory is
		// work, so its relative idl and src paths resolve there; inheritIO puts its output in the
		// test log.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				CaDSInterfaceDefinitionLanguageParser.class.getName()).directory(work.toFile()).inheritIO().start();
	}

	@Test
	public void aMissingSrcFolderEndsTheRun() throws Exception {
		Process compiler = compile(false);
		// Waits at most 30 seconds. destroyForcibly runs in either case, so a hung compiler does
		// not outlive the test, and the assert then reports whether it had ended by itself.
		boolean ended = compiler.waitFor(30, TimeUnit.SECONDS);
		compiler.destroyForcibly();
		assertTrue("the compiler still runs", ended);
	}

	@Test
	public void writesSourcesThatCompileAndSpeakTheCheckedInWireNames() throws Exception {
		assertEquals(0, compile(true).waitFor());

		List<String> sources;
		try (Stream<Path> written = Files.walk(work.resolve("src"))) {
			sources = written.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
		}
		assertEquals(12, sources.size());
		// The compiled classes go to work/classes, which generatedCodeServesAndReports puts first
		// on its class path.
		List<String> javac = new ArrayList<String>(List.of("-nowarn", "-d", work.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
		javac.addAll(sources);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

		Path checkedIn = Paths.get("src", "main", "java");
		for (String name : new String[] { "IDLCaDSEV3RMIMoveGrapper", "IDLCaDSEV3RMIMoveHorizontally", "IDLCaDSEV3RMIMoveVertical" }) {
			String stub = "zenviTec" + File.separator + name + "Stub.java";
			String skeleton = "evneVel" + File.separator + name + "Skeleton.java";
			List<String> generated = wire(work.resolve("src").resolve(stub), STUB_CALL);
			assertEquals(2, generated.size());
			// The stub check is containsAll rather than equality, so the checked-in stub may hold
			// more calls than the two generated ones.
			assertTrue(name + " stub", wire(checkedIn.resolve(stub), STUB_CALL).containsAll(generated));
			// Skeleton case labels and rebind names must match the checked-in sources exactly, in
			// the same order.
			assertEquals(name + " skeleton", wire(checkedIn.resolve(skeleton), SKELETON_CASE), wire(work.resolve("src").resolve(skeleton), SKELETON_CASE));
			assertEquals(name + " rebind", wire(checkedIn.resolve(skeleton), REBIND), wire(work.resolve("src").resolve(skeleton), REBIND));
		}
		generatedCodeServesAndReports();
	}

	/** The generated grapper skeleton and stub, loaded ahead of the checked-in classes of the same names. */
	void generatedCodeServesAndReports() throws Exception {
		List<URL> urls = new ArrayList<URL>(List.of(work.resolve("classes").toUri().toURL()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(Paths.get(entry).toUri().toURL());
		}
		// The parent is the platform loader, not the application loader, so classes are taken from
		// work/classes first and the generated ones shadow checked-in classes of the same names;
		// json-simple also comes from this loader.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Class<?> iface = loader.loadClass("ralraRen.IIDLCaDSEV3RMIMoveGrapper");
		Class<?> skeletonClass = loader.loadClass("evneVel.IDLCaDSEV3RMIMoveGrapperSkeleton");
		List<String> first = new CopyOnWriteArrayList<String>();
		List<String> second = new CopyOnWriteArrayList<String>();
		int port = NameServerFixture.start();
		Object[] skeletons = new Object[2];
		for (int i = 0; i < 2; i++) {
			List<String> calls = i == 0 ? first : second;
			// Each proxy records the names of its calls in its own list; release throws, so a
			// remote failure can be observed.
			Object impl = Proxy.newProxyInstance(loader, new Class<?>[] { iface }, (proxy, method, args) -> {
				calls.add(method.getName());
				if (method.getName().equals("release")) {
					throw new IllegalStateException("motor stalled");
				}
				return null;
			});
			skeletons[i] = skeletonClass.getConstructor(iface).newInstance(impl);
			// Registered as Gen0 and Gen1; run has to return for the loop to reach the second
			// skeleton.
			skeletonClass.getMethod("rebind", String.class, String.class, int.class).invoke(skeletons[i], "Gen" + i, "localhost", port);
			((Runnable) skeletons[i]).run();
		}
		JSONObject found = NameServerFixture.ask(port, "{\"Type\":\"resolve\",\"ObjectName\":\"IDLCaDSEV3RMIMoveGrapper_Gen0\"}");
		// json-simple parses numbers as Long, hence the cast to Long and then to int.
		int skeletonPort = (int) (long) (Long) found.get("Port");
		// a line that is no JSON, then an unknown function: the skeleton answers the second and goes on
		try (Socket bad = new Socket("localhost", skeletonPort)) {
			bad.setSoTimeout(5000);
			new PrintWriter(bad.getOutputStream(), true).println("not json");
			// For a line that is not JSON the skeleton closes without replying, so the read
			// returns -1 (end of stream) within the 5-second timeout.
			assertEquals(-1, bad.getInputStream().read());
		}
		try (Socket unknown = new Socket("localhost", skeletonPort)) {
			unknown.setSoTimeout(5000);
			new PrintWriter(unknown.getOutputStream(), true).println("{\"Type\":\"Request\",\"ObjectName\":\"IDLCaDSEV3RMIMoveGrapper\",\"FunctionName\":\"jump\"}");
			// An unknown function name still gets a reply line, and it must contain "NOK".
			assertTrue(new BufferedReader(new InputStreamReader(unknown.getInputStream())).readLine().contains("\"NOK\""));
		}

		// The map is built from the loader's own JSONObject class, because the stub's constructor
		// takes that class; where.getClass() then selects that constructor.
		@SuppressWarnings("unchecked")
		Map<String, Object> where = (Map<String, Object>) loader.loadClass("org.json.simple.JSONObject").getConstructor().newInstance();
		where.put("Host", "localhost");
		where.put("Port", (long) skeletonPort);
		Object stub = loader.loadClass("zenviTec.IDLCaDSEV3RMIMoveGrapperStub").getConstructor(where.getClass()).newInstance(where);
		for (int i = 0; i < 6; i++) {
			iface.getMethod("grap", int.class).invoke(stub, i);
		}
		// All six grap calls went to Gen0's port, so only the first proxy saw them.
		assertEquals(6, first.size());
		assertEquals(0, second.size());
		try {
			// Reflection wraps the stub's exception in InvocationTargetException; catching it
			// shows that the failed release was reported.
			iface.getMethod("release", int.class).invoke(stub, 1);
			fail("a failed release was reported as success");
		} catch (InvocationTargetException expected) {
		}

		// skeleton_service holds the skeleton's service thread, which must end within two seconds
		// of teardown.
		Field service = skeletonClass.getDeclaredField("skeleton_service");
		service.setAccessible(true);
		Thread t = (Thread) service.get(skeletons[1]);
		skeletonClass.getMethod("teardown").invoke(skeletons[1]);
		t.join(2000);
		assertFalse(t.isAlive());
	}
}
