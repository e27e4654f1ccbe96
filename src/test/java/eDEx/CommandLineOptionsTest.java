/*
 * Checks option handling in two ways. It launches the program in a child JVM to see its usage text
 * and exit code, and it builds target groups from a readable file and a missing one inside the
 * same JVM.
 */
package eDEx;

import static org.junit.Assert.*;

import eDEx.TargetFiles.TargetGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class CommandLineOptionsTest {

	/**
	 * Uses the running JVM's own java binary and classpath, so the child sees the same classes.
	 */
	private static Process start(String option) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "eDEx.MainInterface", option).start();
	}

	@Test
	public void helpPrintsUsageAndExits() throws Exception {
		Process process = start("--help");
		// Reads stdout to its end before waitFor, so a full pipe cannot block the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(0, process.waitFor());
		assertTrue(out, out.startsWith("usage: eDEx.MainInterface [-h] [-t <arg>]"));
		assertTrue(out.contains("e-POP Data Explorer"));
		assertTrue(out.contains("-t,--targetFile <arg>   Target Files"));
		assertTrue(out.contains("Please report problems to support@datadesk.example"));
	}

	@Test
	public void anUnknownOptionPrintsUsageAndExitsWithAnError() throws Exception {
		Process process = start("-x");
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(1, process.waitFor());
		assertTrue(out, out.startsWith("usage: eDEx.MainInterface"));
		assertEquals("Unrecognized option: -x",
				new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void targetFilesBecomeGroupsAndUnreadableOnesAreSkipped() {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Redirects stderr to capture the missing file's message; the finally restores it even if
		// parsing throws.
		System.setErr(new PrintStream(captured, true));
		List<TargetGroup> groups;

		try {
			groups = new CommandLineOptions(new String[] { "-t", "stubs/sample.targets", "missing.targets" })
					.getTargetGroups();
		} finally {
			System.setErr(err);
		}

		assertEquals("File Not Found: missing.targets", captured.toString().trim());
		// The missing file is reported and skipped, leaving only the sample group.
		assertEquals(1, groups.size());
		assertEquals("sample", groups.get(0).getGroupName());
		assertEquals(2, groups.get(0).getTargets().size());
	}

}
