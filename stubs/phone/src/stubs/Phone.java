// The phone stand-in's start: runs a script of steps against the app in Robolectric, with the
// content server stand-in, and prints the screen after each step. Settings: script (file),
// latitude and longitude (the device's last known location).
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostCurrentView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
	@Test
	public void run() throws Exception
	{
		ContentServer server = new ContentServer();
		try
		{
			Device device = new Device(System.out);
			device.setLocation(Double.parseDouble(System.getProperty("latitude", "47.2692")), Double.parseDouble(System.getProperty("longitude", "11.4041")));
			device.launch();
			System.out.print(device.read());
			for (String line : Files.readAllLines(new File(System.getProperty("script", "stubs/phone/start.txt")).toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
				{
					continue;
				}
				String[] step = line.split(" ", 2);
				String argument = step.length > 1 ? step[1] : "";
				System.out.println("> " + line);
				boolean done = true;
				switch (step[0])
				{
					case "wait":
						device.idle(1600);
						break;
					case "tap":
						done = device.tap(argument);
						break;
					case "type":
						done = device.type(argument);
						break;
					case "back":
						device.back();
						break;
					case "shot":
						device.shot(new File(argument));
						break;
					default:
						done = false;
				}
				if (!done)
				{
					System.out.println("(nothing to " + line + ")");
				}
				System.out.print(device.read());
			}
		}
		finally
		{
			server.stop();
		}
	}
}
