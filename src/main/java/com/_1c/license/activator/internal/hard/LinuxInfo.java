/*
 * Builds a description of a Linux machine's hardware and OS as named resources in a ComputerInfo.
 * getComputerInfo fills it in a fixed order: OS name, host name, total memory, CPUs, MAC
 * addresses, whole disks, partitions and video adapters. Each kind is named by a prefix plus an
 * index starting at 0. Most values come from shell pipelines run through executeCommand, which
 * collects stdout as lines and throws ComputerInfoException on a launch failure or a nonzero exit.
 * The rest are read directly from /proc and /sys.
 */
package com._1c.license.activator.internal.hard;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.executors.ProcessExecutorsFactory;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com.e1c.annotations.Nonnull;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinuxInfo implements IOsInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(LinuxInfo.class);

	/**
	 * Target separator used by replaceLineSeparatorForWin.
	 */
	private static final String WINDOWS_LINE_SEPARATOR = "\r\n";
	/**
	 * getDiskInfo multiplies the number read from /sys/block/<disk>/size by this value to get
	 * bytes.
	 */
	private static final int DISK_LOGICAL_BLOCK_SIZE = 512;
	/**
	 * Matches a line such as "MemTotal: 16318004 kB", with group 1 holding the digits. The lazy
	 * \d*? must still reach the " kB" suffix, so it captures every digit. A line with no number
	 * gives an empty group, which getMemInfo rejects.
	 */
	private static final Pattern MEM_TOTAL_PATTERN = Pattern.compile("(?m)^\\s*(?:MemTotal:\\s*)(\\d*?)(?:\\s*kB)\\s*$");

	/**
	 * Get os arch as string.
	 *
	 * @return x86 or x86_64
	 */
	public String getOsArchAsString() {
		// Any output line containing "64" selects x86_64. Otherwise, including empty output, the
		// result is x86.
		List<String> lines = executeCommand("getconf", "LONG_BIT");
		for (String line : lines) {
			if (line.contains("64")) {
				return "x86_64";
			}
		}
		return "x86";
	}

	@Override
	public final ComputerInfo getComputerInfo() throws ComputerInfoException {
		// The call order fixes the order in which resources are added. Any ComputerInfoException
		// thrown by a step aborts the whole collection.
		ComputerInfo computerInfo = new ComputerInfo();
		getOSName(computerInfo);
		getSysName(computerInfo);
		getMemInfo(computerInfo);
		try {
			enumerateCPUs(computerInfo);
		} catch (IOException e) {
			// Only an IOException from reading /proc/cpuinfo is wrapped here.
			throw new ComputerInfoException(IMessagesList.Messages.information_exception(), e);
		}
		enumerateNICs(computerInfo);
		enumerateHardDrives(computerInfo);
		enumeratePartitions(computerInfo);
		enumerateVideoAdapters(computerInfo);
		return computerInfo;
	}

	/**
	 * Прочитать единственную строку вывода
	 */
	private String getSingleLineOutput(String line) {
		// Runs through /bin/sh -c so that pipes and backquotes work. Only the first stdout line is
		// kept, and the result is the empty string when nothing is printed.
		List<String> lines = executeCommand("/bin/sh", "-c", line);
		if (lines.isEmpty()) {
			return "";
		}
		return lines.get(0);
	}

	/**
	 * Groups /proc/cpuinfo into one map per processor block, using blank lines as separators, then
	 * adds one CPU_n resource per non-empty map.
	 */
	private void enumerateCPUs(ComputerInfo computerInfo) throws FileNotFoundException, IOException,
			ComputerInfoException {
		List<Map<String, String>> cpuList = new LinkedList<Map<String, String>>();
		Map<String, String> cpuProps = null;
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line = br.readLine();
			while (line != null) {
				// A new map is started lazily after each block is closed.
				if (cpuProps == null) {
					cpuProps = new HashMap<String, String>();
				}
				line = br.readLine();
				if (line != null && !line.isEmpty()) {
					// A line with more than one colon is rejected. "power management:" splits to a
					// single element because trailing empty strings are dropped, so it is stored
					// with an empty value.
					String[] params = line.split(":");
					// Строка вида "ключ: значение", например cache size: 512 KB
					if (params.length > 2 || params.length < 1) {
						throw new ComputerInfoException(
								IMessagesList.Messages.cpuinfo_error());
					}
					cpuProps.put(trim(params[0]), (params.length == 2) ? trim(params[1]) : "");
				} else {
					// A blank line or end of file closes the current block. The map may be empty
					// when blank lines repeat; such maps are skipped below.
					cpuList.add(cpuProps);
					cpuProps = null;
				}
			}
			if (cpuProps != null && !cpuProps.isEmpty()) {
				cpuList.add(cpuProps);
			}
		}
		int i = 0;
		// i only advances for non-empty maps, so CPU names stay contiguous.
		for (Map<String, String> mapProps : cpuList) {
			if (!mapProps.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				// A key missing from the block is appended as the text null.
				sb.append(mapProps.get("model name"));
				sb.append(" Family " + mapProps.get("cpu family"));
				sb.append(" Model " + mapProps.get("model"));
				sb.append(" Stepping " + mapProps.get("stepping"));
				sb.append(" PhysID: " + mapProps.get("physical id"));
				sb.append(" CoreID: " + mapProps.get("core id"));
				sb.append(" Cache size: " + mapProps.get("cache size"));
				// The trailing platform separator is later turned into CRLF by
				// replaceLineSeparatorForWin.
				sb.append(System.lineSeparator());
				computerInfo.addResource(new CompResource.Builder().name("CPU_" + i++)
						.value(replaceLineSeparatorForWin(sb.toString())).build());
			}
		}
	}

	public void enumerateHardDrives(ComputerInfo computerInfo) throws ComputerInfoException {
		// Skips the two header lines of /proc/partitions and keeps rows whose name does not end in
		// a digit, such as sda but not sda1. sed then keeps the text after the last space, which
		// is the device name.
		List<String> lines = executeCommand("/bin/sh", "-c",
				"cat /proc/partitions | tail -n +3 | grep -v \"[0-9]$\" | sed \"s/.* //\"");
		int i = 0;
		for (String diskName : lines) {
			String diskInfo = getDiskInfo(diskName);
			computerInfo.addResource(
					new CompResource.Builder().name("DISK_" + i++).value(replaceLineSeparatorForWin(diskInfo)).build());
		}
	}

	private String getDiskInfo(String diskName) {
		Path diskDir = Paths.get("/sys/block", diskName);
		Path sizeFile = diskDir.resolve("size");
		// The model and revision are read from the device subdirectory; only the size must parse.
		String model = SystemFiles.readFirstLineSilent(diskDir.resolve("device/model"));
		String rev = SystemFiles.readFirstLineSilent(diskDir.resolve("device/rev"));
		String sizeString = Trimmer.trimAll(SystemFiles.readFirstLineSilent(sizeFile));
		BigInteger totalSize;
		// totalSize = TotalSize *logical_block_size
		try {
			// Example: a size of 1953525168 gives 1953525168 × 512 = 1000204886016 bytes.
			// Non-numeric text, including an empty string, throws an exception naming the size
			// file.
			totalSize = new BigInteger(sizeString).multiply(BigInteger.valueOf(DISK_LOGICAL_BLOCK_SIZE));
		} catch (NumberFormatException e) {
			throw new ComputerInfoException(IMessagesList.Messages.cannotCalculateDiskSize(sizeFile),
					e);
		}
		return makeDiskInfoString(model, rev, totalSize);
	}

	@VisibleForTesting
	String makeDiskInfoString(String model, String rev, BigInteger totalSize) {
		// Package-private so that tests can call it. Example: model "DiskModel", rev "1.0" and
		// size 1000204886016 give "DiskModel Ver: 1.0 Size: 1000204886016" before trimming.
		return Trimmer.trimAll(model + " Ver: " + rev + " Size: " + totalSize);
	}

	private void enumerateNICs(ComputerInfo computerInfo) throws ComputerInfoException {
		// Если ifconfig не выводит строк с HWaddr, MAC-адреса берутся из вывода ip link
		boolean isNewVariant = executeShellCommandIgnoringExitCode(
				"/sbin/ifconfig -a 2>/dev/null | grep HWaddr").isEmpty();
		if (isNewVariant) {
			// From a line like "link/ether <mac> brd <broadcast>", the lookbehind and lookahead
			// leave only the text between "ether " and " brd".
			enumerate(computerInfo, "/sbin/ip link | grep ether | grep -Po '(?<=(ether )).*(?= brd)'",
					"NET_");
		} else {
			// The seds strip the "Link encap:Ethernet  HWaddr " prefix and trailing spaces,
			// leaving the MAC.
			enumerate(computerInfo,
					"/sbin/ifconfig -a | grep HWaddr | sed \"s/Link encap:Ethernet  HWaddr //\" | sed \"s/ *$//\"",
					"NET_");
		}
	}

	private void enumeratePartitions(ComputerInfo computerInfo) throws ComputerInfoException {
		// Keeps only rows ending in a digit and strips leading spaces. Each PART_n value is
		// therefore the raw row: major, minor, block count and name.
		enumerate(computerInfo,
				"cat /proc/partitions | tail -n +3 | grep \"[0-9]$\" | sed \"s/^ *//\"", "PART_");
	}

	private void enumerate(ComputerInfo computerInfo, String command, String prefix) throws ComputerInfoException {
		// Shared by the NIC and partition steps; adds one resource per output line, named prefix
		// plus an index from 0.
		List<String> lines = executeCommand("/bin/sh", "-c", command);

		int i = 0;
		for (String line : lines) {
			computerInfo.addResource(
					new CompResource.Builder().name(prefix + i++).value(replaceLineSeparatorForWin(line)).build());
		}
	}

	private void enumerateVideoAdapters(ComputerInfo computerInfo) throws ComputerInfoException {
		// Lists the PCI class files under pci0000:00 that contain 0x030000. sed then drops
		// "/class" to leave each device directory.
		List<String> lines = executeCommand("/bin/sh", "-c",
				"find /sys/devices/pci0000:00 -name \"class\" | xargs grep -l 0x030000 | sed \"s|/class||\"");

		int i = 0;
		for (String line : lines) {
			// Prints the device's vendor and device files joined by a colon; only the first output
			// line is stored.
			String cmd = "echo \"`cat " + line + "/vendor`:`cat " + line + "/device`\"";
			computerInfo.addResource(new CompResource.Builder().name("VIDEO_" + i++)
					.value(replaceLineSeparatorForWin(getSingleLineOutput(cmd))).build());
		}
	}

	/**
	 * Получить полное имя операционной системы
	 */
	private void getOSName(ComputerInfo computerInfo) throws ComputerInfoException {
		StringBuilder result = new StringBuilder();
		// The first release file found in this order wins. For lsb-release, sed keeps the quoted
		// text of the DESCRIPTION line. If no file exists, the value starts with a space.
		if (new File("/etc/lsb-release").exists()) {
			result.append(getSingleLineOutput(
					"cat /etc/lsb-release | grep DESCRIPTION | sed \"s/.*=\\\"\\(.*\\)\\\"/\\1/\""));
		} else if (new File("/etc/debian_version").exists()) {
			result.append(getSingleLineOutput("cat /etc/debian_version"));
		} else if (new File("/etc/mandriva-release").exists()) {
			result.append(getSingleLineOutput("cat /etc/mandriva-release"));
		} else if (new File("/etc/fedora-release").exists()) {
			result.append(getSingleLineOutput("cat /etc/fedora-release"));
		} else if (new File("/etc/redhat-release").exists()) {
			result.append(getSingleLineOutput("cat /etc/redhat-release"));
		}
		// Appends the machine architecture reported by uname -m.
		result.append(" ").append(getSingleLineOutput("uname -m"));
		computerInfo.addResource(new CompResource.Builder().name("OS_0")
				.value(replaceLineSeparatorForWin(result.toString())).build());
	}

	/**
	 * Получить системное имя
	 */
	private void getSysName(ComputerInfo computerInfo) throws ComputerInfoException {
		computerInfo.addResource(new CompResource.Builder().name("Sys name_0")
				.value(replaceLineSeparatorForWin(getSingleLineOutput("hostname"))).build());
	}

	/**
	 * Получает объем ОЗУ
	 */
	private void getMemInfo(ComputerInfo computerInfo) throws ComputerInfoException {
		final Path memInfo = Paths.get("/proc/meminfo");
		// Достаточно прочитать только первую строку (MemTotal), индекс 0
		String totalMemStr;
		try {
			// Only the first line is used, since the code expects MemTotal to come first.
			totalMemStr = Files.readAllLines(memInfo, StandardCharsets.UTF_8).get(0);
		} catch (IOException e) {
			throw new ComputerInfoException(IMessagesList.Messages.cannotGetMemoryInfo(), e);
		}
		if (Strings.isNullOrEmpty(totalMemStr)) {
			throw new ComputerInfoException(IMessagesList.Messages.cannotGetMemoryInfo());
		}
		Matcher matcher = MEM_TOTAL_PATTERN.matcher(totalMemStr);
		if (!matcher.find()) {
			throw new ComputerInfoException(
					IMessagesList.Messages.cannotCalculateMemorySize(totalMemStr));
		}
		String memoryString = matcher.group(1);
		if (Strings.isNullOrEmpty(memoryString)) {
			throw new ComputerInfoException(
					IMessagesList.Messages.cannotCalculateMemorySize(totalMemStr));
		}
		BigInteger memory;
		try {
			// Converts kB to bytes. Example: 16318004 × 1024 = 16709636096.
			memory = new BigInteger(memoryString).multiply(BigInteger.valueOf(1024L));
		} catch (NumberFormatException e) {
			throw new ComputerInfoException(
					IMessagesList.Messages.cannotCalculateMemorySize(memoryString), e);
		}
		computerInfo.addResource(new CompResource.Builder().name("Phys mem_0").value(String.valueOf(memory)).build());
	}

	/**
	 * Null-tolerant trim used on the key and value parts of a cpuinfo line.
	 */
	private String trim(String str) {
		if (str == null) {
			return null;
		}
		return str.trim();
	}

	private String replaceLineSeparatorForWin(String value) {
		// On a non-CRLF platform, each CR and each LF is replaced separately, so "a\nb" becomes
		// "a\r\nb" and a CRLF input becomes two CRLFs. On a CRLF platform the value is returned
		// unchanged.
		if (value != null && !System.lineSeparator().equals(WINDOWS_LINE_SEPARATOR)) {
			value = value.replaceAll("\\r|\\n", WINDOWS_LINE_SEPARATOR);
		}
		return value;
	}

	@Nonnull
	private List<String> executeCommand(String... command) {
		final IProcessExecutor.IProcessExecutorBuilder builder = new ProcessExecutorsFactory().processExecutorBuilder();
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		// Both streams are drained by readStream callbacks into memory buffers, so their text is
		// available once waitFor returns.
		final IProcessExecutor executor = builder
				.logger(LOGGER)
				.command(command)
				.outBytesStreamer((stream) -> readStream(stdout, stream))
				.errBytesStreamer((stream) -> readStream(stderr, stream))
				.build();
		final int exitCode;
		try {
			exitCode = executor.waitFor();
		} catch (ProcessExternalException e) {
			// Uses stderr as the exception message when it has text; otherwise the message is
			// "ERROR".
			if (stderr.size() == 0) {
				throw new ComputerInfoException("ERROR", e);
			}
			throw new ComputerInfoException(
					new String(stderr.toByteArray(), StandardCharsets.UTF_8), e);
		}
		if (exitCode != 0) {
			String msg = stderr.size() == 0 ? "ERROR" : new String(stderr.toByteArray(),
					StandardCharsets.UTF_8);
			throw new ComputerInfoException(msg);
		}
		final List<String> lines = new ArrayList<>();
		// Splits the buffered stdout into lines. A trailing newline does not produce an extra
		// empty line.
		final ByteArrayInputStream out = new ByteArrayInputStream(stdout.toByteArray());
		try (Scanner scan = new Scanner(out)) {
			while (scan.hasNextLine()) {
				lines.add(scan.nextLine());
			}
		}
		return lines;
	}

	@Nonnull
	private List<String> executeShellCommandIgnoringExitCode(String shCommand) {
		final IProcessExecutor.IProcessExecutorBuilder builder = new ProcessExecutorsFactory().processExecutorBuilder();
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		final IProcessExecutor executor = builder
				.logger(LOGGER)
				.command("/bin/sh", "-c", shCommand)
				.outBytesStreamer((stream) -> readStream(stdout, stream))
				.errBytesStreamer((stream) -> readStream(stderr, stream))
				.build();
		try {
			executor.waitFor();
		} finally {
			executor.close();
		}
		final List<String> lines = new ArrayList<>();
		final ByteArrayInputStream out = new ByteArrayInputStream(stdout.toByteArray());
		try (Scanner scan = new Scanner(out)) {
			while (scan.hasNextLine()) {
				lines.add(scan.nextLine());
			}
		}
		return lines;
	}

	private static void readStream(final ByteArrayOutputStream output, final InputStream stream) {
		try {
			final byte[] buffer = new byte[10 * 1024];
			// Copies in 10 KB chunks until read returns -1. A read failure is rethrown as
			// UncheckedIOException.
			for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
				output.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				// Closing a ByteArrayOutputStream leaves its bytes readable, so the caller can
				// still call toByteArray.
				output.close();
			} catch (IOException ignored) {
			}
		}
	}
}
