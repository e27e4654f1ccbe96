/*
 * Writes a target file with valid, commented, malformed and blank lines, then checks which lines
 * become targets and how the group is named.
 */
package eDEx.TargetFiles;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadTargetFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void linesBecomeTargetsWithOrWithoutAltitude() throws Exception {
		Path file = folder.getRoot().toPath().resolve("Polar.v2.targets");
		// Only lines with a name and four or six numbers are expected to survive; words after the
		// sixth number are ignored.
		Files.write(file, Arrays.asList("# comment 1 2 3 4", "north 80 90 -180 180", "bad line 1 2",
				"cusp -1.5 2 3 4 100 200 trailing words", "", "short 1 2 3"));

		TargetGroup group = new ReadTargetFile(file.toString()).getGroup();

		// The group name is the file name up to its first dot.
		assertEquals("Polar", group.getGroupName());
		List<Target> targets = group.getTargets();
		assertEquals(2, targets.size());
		assertEquals("north", targets.get(0).getName());
		assertEquals("180", targets.get(0).getMaxLong());
		assertNull(targets.get(0).getMinAlt());
		assertEquals("-1.5", targets.get(1).getMinLat());
		assertEquals("100", targets.get(1).getMinAlt());
		assertEquals("200", targets.get(1).getMaxAlt());
	}

}
