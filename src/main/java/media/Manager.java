/*
 * Creates a player for locators starting with "/" from raw resources, throwing IOException when no
 * resource matches; other locators give null.
 */
package media;

import app.AppHost;

import java.io.IOException;

public final class Manager
{
	public static Player createPlayer(String locator) throws MediaException, IOException
	{
		Player player = null;

		if(locator.startsWith("/"))
		{
			int rid = AppHost.getRawResourceId(locator);
			if(rid == 0) throw new IOException();

			player = new AndroidPlayer(rid);
		}

		return player;
	}
}
