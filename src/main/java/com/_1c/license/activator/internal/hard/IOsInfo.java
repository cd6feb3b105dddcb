package com._1c.license.activator.internal.hard;

import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;

/**
 * Collects the hardware description of the computer the code runs on.
 */
public interface IOsInfo {

	ComputerInfo getComputerInfo() throws ComputerInfoException;
}
