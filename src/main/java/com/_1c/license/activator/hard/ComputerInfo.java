package com._1c.license.activator.hard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hardware description of a computer: its resources in the order they were added.
 */
public final class ComputerInfo {

	private final List<CompResource> resources = new ArrayList<>();

	public void addResource(CompResource resource) {
		resources.add(resource);
	}

	public List<CompResource> getResources() {
		return Collections.unmodifiableList(resources);
	}
}
