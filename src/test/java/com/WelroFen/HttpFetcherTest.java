/*
 * Runs HttpFetcher synchronously, by calling run directly, against a local JDK HttpServer. The
 * server has contexts for an echo, a relative and an absolute redirect, and a chunked body
 * containing a NUL byte. The echo handler stores what it received in the seen* fields. They are
 * written on a server thread and read by the test after run has returned.
 */
package com.WelroFen;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpFetcherTest
{
	private HttpServer server;
	private String seenType;
	private String seenMethod;
	private byte[] seenBody;

	@Before
	public void start() throws Exception
	{
		// Port 0 lets the system choose a free port, which fetch reads back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", x -> {
			seenMethod = x.getRequestMethod();
			seenType = x.getRequestHeaders().getFirst("Content-Type");
			seenBody = readAll(x.getRequestBody());
			reply(x, 200, "got it".getBytes(), false);
		});
		server.createContext("/old", x -> {
			x.getResponseHeaders().add("Location", "/new");
			reply(x, 302, new byte[0], false);
		});
		server.createContext("/away", x -> {
			// The absolute Location is built from the server's chosen port and points at the same
			// /new context.
			x.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/new");
			reply(x, 302, new byte[0], false);
		});
		server.createContext("/new", x -> reply(x, 200, new byte[] {'a', 0, 'b'}, true));
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Sends body with its Content-Length, or chunked (no length) when asked. */
	private static void reply(HttpExchange x, int code, byte[] body, boolean chunked) throws java.io.IOException
	{
		// For sendResponseHeaders, a length of 0 means chunked, -1 means no body, and any other
		// value is the exact length. So an empty reply is sent with -1.
		x.sendResponseHeaders(code, chunked ? 0 : (body.length == 0 ? -1 : body.length));
		OutputStream out = x.getResponseBody();
		out.write(body);
		// Closing the response body ends the exchange.
		out.close();
	}

	private HttpFetcher fetch(String path, byte[] post, int contentType)
	{
		HttpFetcher f = new HttpFetcher();
		// url, postData and contentType are set before run. A null postData means the fetcher
		// sends a GET.
		f.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		f.postData = post;
		f.contentType = contentType;
		f.run();
		return f;
	}

	@Test
	public void getReadsTheWholeBody()
	{
		HttpFetcher f = fetch("/echo", null, 0);
		assertEquals(200, f.responseCode);
		assertEquals("GET", seenMethod);
		// 6 is the Content-Length of "got it", and bytesRead covers exactly that body.
		assertEquals(6, f.contentLength);
		assertEquals("got it", new String(f.buffer, 0, f.bytesRead));
		// After a completed run, the fetcher has cleared both its thread and its connection.
		assertNull(f.thread);
		assertNull(f.connection);
	}

	@Test
	public void postSendsTheBodyWithTheChosenContentType()
	{
		// contentType 0, 1 and 2 choose these Content-Type headers for a POST.
		String[] types = {"*/*", "application/octet-stream", "application/x-www-form-urlencoded"};
		for(int t = 0; t < 3; t++)
		{
			HttpFetcher f = fetch("/echo", "a=1&b=2".getBytes(), t);
			assertEquals(200, f.responseCode);
			assertEquals("POST", seenMethod);
			assertEquals(types[t], seenType);
			assertEquals("a=1&b=2", new String(seenBody));
		}
	}

	@Test
	public void followsRelativeAndAbsoluteRedirectsAndReadsNulBytesOfALengthlessBody()
	{
		for(String path : new String[] {"/old", "/away"})
		{
			HttpFetcher f = fetch(path, null, 0);
			assertEquals(path, 200, f.responseCode);
			// A chunked reply has no Content-Length, so the length is -1 and the whole body must
			// be read to the end of the stream. The redirects end there because WebConnector turns
			// automatic following off and the fetcher follows both forms itself.
			assertTrue(f.contentLength <= 0);
			assertArrayEquals(new byte[] {'a', 0, 'b'}, Arrays.copyOf(f.buffer, f.bytesRead));
		}
	}
}
