// Stand-in for an outside process library that can't be had: runs commands with java.lang.ProcessBuilder.
package com._1c.chassis.gears.process.executors;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.ProcessExternalException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates builders of executors that run external processes.
 */
public class ProcessExecutorsFactory {

	public IProcessExecutor.IProcessExecutorBuilder processExecutorBuilder() {
		return new Builder();
	}

	private static final class Builder implements IProcessExecutor.IProcessExecutorBuilder {

		private Logger logger = LoggerFactory.getLogger(ProcessExecutorsFactory.class);
		private String[] command;
		private Consumer<InputStream> outStreamer;
		private Consumer<InputStream> errStreamer;

		@Override
		public Builder logger(Logger logger) {
			this.logger = logger;
			return this;
		}

		@Override
		public Builder command(String... command) {
			this.command = command;
			return this;
		}

		@Override
		public Builder outBytesStreamer(Consumer<InputStream> streamer) {
			this.outStreamer = streamer;
			return this;
		}

		@Override
		public Builder errBytesStreamer(Consumer<InputStream> streamer) {
			this.errStreamer = streamer;
			return this;
		}

		@Override
		public IProcessExecutor build() {
			return new Executor(logger, command, outStreamer, errStreamer);
		}
	}

	private static final class Executor implements IProcessExecutor {

		private final Logger logger;
		private final String[] command;
		private final Consumer<InputStream> outStreamer;
		private final Consumer<InputStream> errStreamer;
		private Process process;

		Executor(Logger logger, String[] command, Consumer<InputStream> outStreamer,
				Consumer<InputStream> errStreamer) {
			this.logger = logger;
			this.command = command;
			this.outStreamer = outStreamer;
			this.errStreamer = errStreamer;
		}

		@Override
		public int waitFor() {
			logger.debug("Running {}", Arrays.toString(command));
			try {
				process = new ProcessBuilder(command).start();
			} catch (IOException e) {
				throw new ProcessExternalException("Cannot start " + Arrays.toString(command), e);
			}
			final Thread out = stream(outStreamer, process.getInputStream());
			final Thread err = stream(errStreamer, process.getErrorStream());
			try {
				final int exitCode = process.waitFor();
				out.join();
				err.join();
				return exitCode;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ProcessExternalException("Interrupted while waiting for "
						+ Arrays.toString(command), e);
			}
		}

		private static Thread stream(Consumer<InputStream> streamer, InputStream stream) {
			final Thread thread = new Thread(() -> {
				try (InputStream in = stream) {
					streamer.accept(in);
				} catch (IOException ignored) {
				}
			});
			thread.start();
			return thread;
		}

		@Override
		public void close() {
			if (process != null && process.isAlive()) {
				process.destroy();
			}
		}
	}
}
