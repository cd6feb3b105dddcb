/*
 * Supplies fixed English error texts for failures while collecting hardware data; two of them
 * embed the file path or the value that could not be read.
 */
package com._1c.license.activator.internal.hard;

import java.nio.file.Path;

/**
 * The texts of the errors raised while the hardware description is collected.
 */
public interface IMessagesList {

	/**
	 * An anonymous implementation that overrides nothing, so each call gives the default text.
	 */
	IMessagesList Messages = new IMessagesList() {};

	default String information_exception() {
		return "Cannot collect the computer information";
	}

	default String cpuinfo_error() {
		return "Cannot parse /proc/cpuinfo: a line holds more than one colon";
	}

	default String cannotCalculateDiskSize(Path sizeFile) {
		return "Cannot calculate the disk size from " + sizeFile;
	}

	default String cannotGetMemoryInfo() {
		return "Cannot read the memory size from /proc/meminfo";
	}

	default String cannotCalculateMemorySize(String memTotal) {
		return "Cannot calculate the memory size from \"" + memTotal + "\"";
	}
}
