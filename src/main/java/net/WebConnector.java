package net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections (a MIDP Connector). Redirects are left to the caller.
 */
public final class WebConnector
{
	public static WebConnection open(String url) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		return new WebConnection(c);
	}
}
