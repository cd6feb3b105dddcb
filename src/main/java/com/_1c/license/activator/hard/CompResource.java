package com._1c.license.activator.hard;

/**
 * One named hardware resource of a computer, such as "CPU_0" with its description.
 */
public final class CompResource {

	private final String name;
	private final String value;

	private CompResource(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Builds a {@link CompResource}.
	 */
	public static final class Builder {

		private String name;
		private String value;

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		public CompResource build() {
			return new CompResource(name, value);
		}
	}
}
