/*
 * Prepares the platform for tests by pointing its base directory at conf under the working
 * directory. It then either starts the platform fully or only refreshes its configuration, and
 * release shuts the platform down.
 */
package dorvizo.pi3000.framework.testbase;

import java.io.File;

import dorvizo.pi3000.framework.platform.Platform;

public class TestBase
{
	public static void setup(boolean startUp)
	{
		Platform.getPlatform().setBaseDir(System.getProperty("user.dir")
				+ File.separator + "conf" + File.separator);
		if(startUp)
		{
			Platform.getPlatform().startup();
		}
		else
		{
			Platform.getPlatform().getConfig().refresh();
		}
	}
	
	public static void setup()
	{
		setup(false);
	}
	
	public static void release()
	{
		Platform.getPlatform().shutdown();
	}
}
