/*
 * Wraps one HttpURLConnection behind MIDP-style calls. A caller sets the method and headers, may
 * write a request body, then reads the response code, headers and body, and closes the connection.
 * Each call goes straight to the connection fixed at construction.
 */
package net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * One HTTP request and its response (a MIDP HttpConnection) over HttpURLConnection.
 */
public class WebConnection
{
	private final HttpURLConnection c;

	WebConnection(HttpURLConnection c)
	{
		this.c = c;
	}

	public void setRequestProperty(String key, String value)
	{
		c.setRequestProperty(key, value);
	}

	public void setRequestMethod(String method) throws IOException
	{
		c.setRequestMethod(method);
	}

	public OutputStream openOutputStream() throws IOException
	{
		// HttpURLConnection refuses getOutputStream unless doOutput is set, so the flag is set
		// here before the stream is asked for.
		c.setDoOutput(true);
		return c.getOutputStream();
	}

	public int getResponseCode() throws IOException
	{
		return c.getResponseCode();
	}

	public String getHeaderField(String name)
	{
		return c.getHeaderField(name);
	}

	public String getHost()
	{
		return c.getURL().getHost();
	}

	public int getPort()
	{
		int port = c.getURL().getPort();
		return (port == -1) ? 80 : port;
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(c.getInputStream());
	}

	/** The Content-Length, or -1 when it is unknown. */
	public long getLength()
	{
		return c.getContentLengthLong();
	}

	public void close() throws IOException
	{
		// disconnect releases the underlying socket. Any streams opened from this connection are
		// not usable afterwards.
		c.disconnect();
	}
}
