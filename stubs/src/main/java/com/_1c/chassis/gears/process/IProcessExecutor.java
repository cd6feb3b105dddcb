// Stand-in for an outside process library that can't be had: an external process to run.
package com._1c.chassis.gears.process;

import java.io.InputStream;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Runs one external process and hands its output streams to the given streamers.
 */
public interface IProcessExecutor {

	/**
	 * Run the process and wait until it and both streamers are done.
	 *
	 * @return the exit code of the process
	 * @throws ProcessExternalException if the process can't start or the wait is interrupted
	 */
	int waitFor() throws ProcessExternalException;

	/**
	 * End the process if it is still running.
	 */
	void close();

	/**
	 * Builds an {@link IProcessExecutor}.
	 */
	interface IProcessExecutorBuilder {

		IProcessExecutorBuilder logger(Logger logger);

		IProcessExecutorBuilder command(String... command);

		IProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> streamer);

		IProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> streamer);

		IProcessExecutor build();
	}
}
