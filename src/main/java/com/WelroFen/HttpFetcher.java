/*
 * Downloads one HTTP resource on a worker thread: run first calls followRedirects, which opens a
 * connection, sets headers, sends any postData and re-opens the connection for each redirect
 * status. It then reads the body into buffer and finally calls release. When the reported length
 * is positive, buffer has exactly that size. Otherwise it grows in 1024-byte steps. The shared
 * stopped flag ties the steps together: closeConnection sets it, the redirect path clears it, and
 * both read loops end once it is true. Each write to buffer and bytesRead happens while holding
 * the buffer array's monitor.
 */
package com.WelroFen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.WebConnection;
import net.WebConnector;

public class HttpFetcher implements Runnable {
	
	public WebConnection connection;
	
	public int contentType;
	
	public byte[] postData;
	
	public int contentLength;
	
	public byte[] buffer;
	
	public int bytesRead;
	
	public String url;
	
	/**
	 * Set by closeConnection and cleared after each redirect. A true value ends both the redirect
	 * loop and the reads.
	 */
	public boolean stopped;
	
	public boolean reading;
	
	public int responseCode;
	
	public DataInputStream inputStream;
	
	public Thread thread;
	
	public static GameScreen current;

	@Override
	public void run() {
		followRedirects();
		
		// Null when url was null or when the last attempt failed, because closeConnection also
		// nulls the field.
		if (connection != null) {
			try {
				inputStream = connection.openDataInputStream();
			} catch (IOException ioe) {
			}
			if (inputStream != null) {
				// A reported length of zero or less selects the growing-buffer branch below.
				contentLength = (int) connection.getLength();
				
				try {
					if (contentLength > 0) {
						buffer = new byte[contentLength];
						
						reading = true;
						
						int count;
						do {
							synchronized(buffer) {
								// Each read fills only the space that is left. For example, with
								// contentLength 3000 and a first read of 1024, the next read
								// starts at offset 1024 with room for 1976 bytes. A count of 0 or
								// -1 sets stopped and ends the loop early.
								count = inputStream.read(buffer, bytesRead, contentLength - bytesRead);
								if (count > 0 ) {
									bytesRead += count;
								} else {
									stopped = true;
								}
							}
							
						} while (bytesRead < contentLength && !stopped);
					}
					else {
						// length unknown: read byte by byte, growing the buffer as needed
						buffer = new byte[1024];
						int count;
						
						reading = true;
						
						do {
							count = inputStream.read();
							if (count < 0 || stopped) {
								break;
							}
							
							synchronized (buffer) {
								// Grows by 1024 each time, so at bytesRead 1024 a 2048-byte array
								// replaces the full one and keeps its contents.
								if (bytesRead >= buffer.length) {
									byte[] newData = new byte[bytesRead + 1024];
									System.arraycopy(buffer, 0, newData, 0, buffer.length);
									buffer = newData;
								}
								buffer[bytesRead++] = (byte) count;
							}
						} while (true);
					}
				} catch (IOException ioe) {
				}
			}
		}
		// Closes the connection, which also sets stopped, and drops the thread reference.
		release();
	}

	public void applyContentType() {
		// Only values 0, 1 and 2 set headers; any other contentType leaves both headers unset.
		switch (contentType) {
			case 0:
				connection.setRequestProperty("Content-Type", "*/*");
				connection.setRequestProperty("Accept", "*/*");
				break;
			case 1:
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("Accept", "*/*");
				break;
			case 2:
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Accept", "*/*");
		}
	}

	public void release() {
		closeConnection();
		thread = null;
	}

	public void followRedirects() {
		if (url == null) {
			return;
		} else {
			boolean isRedirect;
			// A failed attempt calls closeConnection, which sets stopped, so the loop ends instead
			// of retrying.
			for (int i = 0; !stopped && i < 1; i++) {
				try {
					connection = (WebConnection) WebConnector.open(url);
					connection.setRequestProperty("User-Agent", "bedrock");
					connection.setRequestProperty("Content-Language", "en-UK");
					connection.setRequestProperty("Connection", "close");
					// The body must be written before getResponseCode, and Content-Length comes
					// from postData.length.
					if (postData != null) {
						connection.setRequestMethod("POST");
						applyContentType();
						connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
						OutputStream outputstream = connection.openOutputStream();
						outputstream.write(postData);
						outputstream.close();
					} else {
						connection.setRequestMethod("GET");
					}
					responseCode = connection.getResponseCode();
					switch (responseCode) {
						case 301:
						case 302:
						case 303:
						case 307:
							url = connection.getHeaderField("Location");
							isRedirect = url != null && url.indexOf("/") == 0;
							if (isRedirect) {
								url = (new StringBuilder()).append("http://").append(connection.getHost()).append(":").append(connection.getPort()).append(url).toString();
							}
							closeConnection();
							// Needed because closeConnection just set stopped, which would
							// otherwise end the loop.
							stopped = false;
							// restart the loop with the new location
							i = -1;
							break;
						default:
							// Any status other than the four redirect codes returns with the
							// connection left open for run to read.
							return;
					}
				} catch (Exception exception) {
					closeConnection();
					continue;
				}
			}

			return;
		}
	}

	public void closeConnection() {
		stopped = true;
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ioexception) {
			}
			connection = null;
		}
	}

	public static void clearCurrent() {
		current = null;
	}

}
