package org.qualevio.ev3.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

/** The IDL compiler, run on the shipped IDL in a fresh working directory. */
public class CaDSInterfaceDefinitionLanguageParserTest {

	static final Pattern STUB_CALL = Pattern.compile("\"FunctionName\",\\s*\"(\\w+)\"[\\s\\S]*?(Parameter_For_Function_\\d)");
	static final Pattern SKELETON_CASE = Pattern.compile("case\\s*\"(?!int\")(\\w+)\"\\s*:[\\s\\S]*?(Parameter_For_Function_\\d)");
	static final Pattern REBIND = Pattern.compile("\"Function\",\\s*\"(\\w+)\"");

	static List<String> wire(Path source, Pattern p) throws Exception {
		List<String> found = new ArrayList<String>();
		Matcher m = p.matcher(new String(Files.readAllBytes(source)));
		while (m.find()) {
			found.add(m.groupCount() > 1 ? m.group(1) + " " + m.group(2) : m.group(1));
		}
		return found;
	}

	@Test
	public void writesSourcesThatCompileAndSpeakTheCheckedInWireNames() throws Exception {
		Path work = Files.createTempDirectory("idl");
		Files.createDirectory(work.resolve("src"));
		try (Stream<Path> idl = Files.list(Paths.get("idl"))) {
			for (Path f : idl.collect(Collectors.toList())) {
				Files.copy(f, work.resolve(f.getFileName()));
			}
		}
		Process compiler = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				CaDSInterfaceDefinitionLanguageParser.class.getName()).directory(work.toFile()).inheritIO().start();
		assertEquals(0, compiler.waitFor());

		List<String> sources;
		try (Stream<Path> written = Files.walk(work.resolve("src"))) {
			sources = written.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toList());
		}
		assertEquals(12, sources.size());
		List<String> javac = new ArrayList<String>(List.of("-nowarn", "-d", work.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
		javac.addAll(sources);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

		Path checkedIn = Paths.get("001_org", "src", "main", "java");
		for (String name : new String[] { "IDLCaDSEV3RMIMoveGrapper", "IDLCaDSEV3RMIMoveHorizontally", "IDLCaDSEV3RMIMoveVertical" }) {
			String stub = "zenviTec" + File.separator + name + "Stub.java";
			String skeleton = "evneVel" + File.separator + name + "Skeleton.java";
			List<String> generated = wire(work.resolve("src").resolve(stub), STUB_CALL);
			assertEquals(2, generated.size());
			assertTrue(name + " stub", wire(checkedIn.resolve(stub), STUB_CALL).containsAll(generated));
			assertEquals(name + " skeleton", wire(checkedIn.resolve(skeleton), SKELETON_CASE), wire(work.resolve("src").resolve(skeleton), SKELETON_CASE));
			assertEquals(name + " rebind", wire(checkedIn.resolve(skeleton), REBIND), wire(work.resolve("src").resolve(skeleton), REBIND));
		}
	}
}
