import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Starts MicroEmulator's default device without a window, so that Image and Graphics work in tests.
public final class Device
{
	private static boolean started;

	public static synchronized void start()
		throws Exception
	{
		// Runs once per JVM, and synchronized so parallel tests set up only one device.
		if (started) {
			return;
		}
		Headless headless = new Headless();
		// Headless keeps its emulator in a private field, reached by reflection to set up the
		// default device without opening a window.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		((Common) field.get(headless)).initParams(new ArrayList(), new DeviceEntry("Default device", null,
			"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		started = true;
	}
}
