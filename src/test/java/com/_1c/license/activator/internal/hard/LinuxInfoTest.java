/*
 * Checks LinuxInfo against the live machine. Each test works out the expected value on its own,
 * from /proc, /sys or the hostname and getconf commands, and compares it with what LinuxInfo
 * reports, so the tests need a Linux host. Two tests use fixed input or a temporary directory
 * instead.
 */
package com._1c.license.activator.internal.hard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxInfoTest {

	/**
	 * Names must come grouped by prefix in this sequence; a prefix may be absent.
	 */
	private static final List<String> ORDER = Arrays.asList("OS_", "Sys name_", "Phys mem_", "CPU_", "NET_",
			"DISK_", "PART_", "VIDEO_");

	@Test
	void computerInfoHoldsResourcesInOrderWithValuesOfThisMachine() throws Exception {
		final ComputerInfo info = new LinuxInfo().getComputerInfo();
		final Map<String, String> values = new HashMap<>();
		final Map<String, Integer> counts = new HashMap<>();
		int position = 0;
		for (CompResource resource : info.getResources()) {
			final String name = resource.getName();
			// Strips the trailing index, so "CPU_3" gives "CPU_"; a prefix not in ORDER gives -1
			// and fails the order check.
			final String prefix = name.replaceAll("\\d+$", "");
			final int order = ORDER.indexOf(prefix);
			assertTrue(order >= position, "out of order: " + name);
			position = order;
			// merge returns the new count, so the names in each group must be numbered from 0 with
			// no gaps.
			final int index = counts.merge(prefix, 1, Integer::sum) - 1;
			assertEquals(prefix + index, name);
			values.put(name, resource.getValue());
		}
		assertEquals(1, counts.get("OS_"));
		// Takes the first meminfo line as MemTotal in kB, so 8000000 kB is expected as 8192000000
		// bytes.
		final String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		assertEquals(new BigInteger(memTotal).multiply(BigInteger.valueOf(1024)).toString(),
				values.get("Phys mem_0"));
		assertEquals(run("hostname"), values.get("Sys name_0"));
		// One "processor" line per listed CPU, and there must be as many CPU_ resources.
		final long processors = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
				.filter(line -> line.matches("processor\\s*:.*")).count();
		assertEquals(processors, (long) counts.get("CPU_"));
	}

	@Test
	void osArchFollowsGetconf() throws Exception {
		final String expected = run("getconf", "LONG_BIT").equals("64") ? "x86_64" : "x86";
		assertEquals(expected, new LinuxInfo().getOsArchAsString());
	}

	@Test
	void hardDrivesAreWholeDisksOfProcPartitionsWithSizeInBytes() throws Exception {
		final List<String> expected = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("/proc/partitions"))) {
			final String[] fields = line.trim().split("\\s+");
			// Keeps four-field rows that start with a number, which skips the header, and whose
			// device name doesn't end in a digit, such as sda but not sda1.
			if (fields.length == 4 && fields[0].matches("\\d+") && !fields[3].matches(".*\\d")) {
				final Path disk = Paths.get("/sys/block", fields[3]);
				// The size file counts 512-byte sectors: 1953525168 sectors give 1000204886016
				// bytes.
				final BigInteger bytes = new BigInteger(Files.readAllLines(disk.resolve("size")).get(0).trim())
						.multiply(BigInteger.valueOf(512));
				expected.add(" Size: " + bytes);
			}
		}
		final ComputerInfo info = new ComputerInfo();
		new LinuxInfo().enumerateHardDrives(info);
		assertEquals(expected.size(), info.getResources().size());
		for (int i = 0; i < expected.size(); i++) {
			final CompResource disk = info.getResources().get(i);
			assertEquals("DISK_" + i, disk.getName());
			// Only the size tail is compared, because the model and revision vary by device.
			assertTrue(disk.getValue().endsWith(expected.get(i)), disk.getValue());
		}
	}

	@Test
	void diskInfoStringTrimsAndCollapsesPaddedModelAndRevision() {
		// Padding and inner runs of spaces are collapsed before the parts are joined.
		assertEquals("WDC WD10EZEX Ver: 01.01A01 Size: 1000204886016", new LinuxInfo().makeDiskInfoString(
				"  WDC  WD10EZEX   ", "01.01A01 ", BigInteger.valueOf(1000204886016L)));
	}

	@Test
	void missingOrEmptySystemFileReadsAsEmptyLine(@TempDir Path dir) throws IOException {
		// A missing file and an empty file must both read as "".
		assertEquals("", SystemFiles.readFirstLineSilent(dir.resolve("device/model")));
		assertEquals("", SystemFiles.readFirstLineSilent(Files.createFile(dir.resolve("rev"))));
	}

	/**
	 * Reads all of stdout before waiting for the exit, then returns the first line trimmed, or ""
	 * for empty output.
	 */
	private static String run(String... command) throws IOException, InterruptedException {
		final Process process = new ProcessBuilder(command).start();
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return Arrays.stream(out.split("\n")).findFirst().orElse("").trim();
	}
}
