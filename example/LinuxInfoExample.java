import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.internal.hard.LinuxInfo;

/**
 * Prints the OS word size and the hardware description of this Linux computer.
 */
public final class LinuxInfoExample {

	public static void main(String[] args) {
		final LinuxInfo info = new LinuxInfo();
		System.out.println(info.getOsArchAsString());
		for (CompResource resource : info.getComputerInfo().getResources()) {
			System.out.println(resource.getName() + " = " + resource.getValue());
		}
	}
}
