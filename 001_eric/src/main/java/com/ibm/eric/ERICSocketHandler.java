package com.ibm.eric;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Runnable that supports listening or connecting sockets.
 * Isolates the three different tasks:
 * (1) maintaining a single socket connection
 * (2) processing incoming messages
 * (3) updating regularly the connection status displays
 * Reports incoming messages to an instance of ERICService.
 */
public class ERICSocketHandler extends Thread {

    /**
     * A message ends at CR or LF. A backslash makes the next byte literal, so "a\<LF>b<CR><LF>"
     * arrives as one message "a<LF>b". writeln does not escape text; shouldEscape names the
     * characters that would need a backslash.
     */
    public static final char MSG_DELIM_1 = '\r';
    public static final char MSG_DELIM_2 = '\n';
    public static final char MSG_ESC_CHAR = '\\';
    public static final int SECONDS_TO_SLEEP = 5; // see attempt-to-connect section

    private ERICService service = null; // to hand incoming msgs to
    private ServerSocket listener = null;
    private Socket client = null;
    /**
     * volatile because shutdown sets it from another thread while the run loop reads it.
     */
    private volatile boolean shuttingDown;
    private boolean isListener;
    private int port;
    private String host;

    /**
     * Handles a socket listener. Can only accept one connection at a time.
     */
    public ERICSocketHandler(
                ERICService service, // to hand incoming messages to
                int port)           // to listen to
    {
        this.service = service;
        this.shuttingDown = false;
        this.isListener = true;
        this.port = port;
        this.host = "";
    }

    /**
     * Handles a socket connector. Can only connect to one server at a time.
     */
    public ERICSocketHandler(
                ERICService service, // to hand incoming messages to
                int port,           // used by server
                String host)        // host name or IP address of the server
    {
        this.service = service;
        this.shuttingDown = false;
        this.isListener = false;
        this.port = port;
        this.host = host;
    }

    /**
     * Shuts down the handler's thread.
     */
    public void shutdown() {
        shuttingDown = true;
        try {
			if (listener != null) {
				listener.close();
			}
			if (client != null) {
				client.close();
			}
        }
        catch (IOException e) {}
    }

    /**
     * Writes a string to the activity socket.
     */
    public void write(String text) {
        // Empty text, no connection and write errors all drop the text silently. getBytes uses the
        // platform default charset.
        if (text.length() == 0 || client == null)
            return;
        try {
            byte [] byte_array = text.getBytes();
            client.getOutputStream().write(byte_array);
        }
        catch (IOException e) {}
    }

    /**
     * Like Java StdLib's usual.
     */
    public void writeln(String text) {
        StringBuffer sb = new StringBuffer(text);
        sb.append(MSG_DELIM_1);
        sb.append(MSG_DELIM_2);
        write(sb.toString());
    }

    /**
     * Returns the number of payload characters, excluding delimiters and escape bytes. It ends on
     * end of stream or on an IOException, such as the socket being closed by shutdown. A trailing
     * message with no delimiter is discarded.
     */
    private long read() {
        long count = 0L;
        StringBuffer sb = new StringBuffer(); // string buffer to parse the data
        InputStream in;
        int b;
        boolean inEsc = false;
        boolean treat = false;

        try {
            in = client.getInputStream();

            // read character by character
            while ((b = in.read()) >= 0) {
                treat = false;
				if (inEsc) {
					inEsc = false;
					treat = true;
				} else if (b == MSG_ESC_CHAR) {
					inEsc = true;
                } else if (b == MSG_DELIM_1 || b == MSG_DELIM_2) {
                    // treat when reach end of buffer to parse
                    if (sb.length() > 0) {
                        service.treatBuffer(sb.toString());
                    }
                    sb.setLength(0);
                }
                else
                    treat = true;

                if (treat) {
                    // fill sb with other characters
                    sb.append((char) b);
                    ++count;
                }
            } //while
        } //try
        catch (IOException e) {}

        return count;
    }

    private void runListener() {
		// Any exception ends the listener thread, including accept failing after shutdown closes
		// the server socket. The error status is shown only if the feature is still enabled.
		try {
			do {
                // prepare for first client connection
                ERICStatus.setStatusListening(port);
				// accept one client connection
				listener = new ServerSocket(port);
				client = listener.accept();
				// loop on that one client connection
				listener.close();
				listener = null;
				if (shuttingDown)
					return;
				String hostname;
				InetAddress clientAddress = client.getInetAddress();
				hostname = clientAddress.getHostName();
				if (hostname == null | hostname == "")
					hostname = clientAddress.getHostAddress(); 
				ERICStatus.setStatusConnected(hostname);
                service.onConnect();
				// read until no more client data
				read();
                service.onDisconnect();
				// close client connection when done reading
				client.close();
				client = null;
			} while (shuttingDown == false); // loop until e.g. shutdown()
		} catch (Exception e) {
			// reach here when configuration changed 
			// & new connection/thread triggered, unless exception not normally thrown
			if (ERICPlugin
					.getDefault()
					.getPreferenceStore()
					.getBoolean("PrefPage.Enabled"))
				ERICStatus.setStatusListenErr(port);
		}
	}

	private void runConnector() {
		do {
			try {
				while (true) {
					ERICStatus.setStatusConnecting(port, host);
					// Blocks until connected. On ConnectException the status is set and the
					// connect is retried after SECONDS_TO_SLEEP. An unknown host or other I/O
					// error ends the thread until the settings change.
					client = new Socket(host, port);
					if (shuttingDown)
						return;
					ERICStatus.setStatusConnected(host);
	                service.onConnect();
					// read until no more data from server
					long count = read();
	                service.onDisconnect();
					// close server connection when done reading
					if (count != 0 || shuttingDown) {
						client.close();
						client = null;
						break;
					}
					// reach here when there was no data from server, so sleep before trying again
					client.close();
					try {
						sleep(SECONDS_TO_SLEEP * 1000);
					} catch (InterruptedException e) {
						// An interrupt without shutdown skips the rest of the wait and retries
						// immediately.
						if (shuttingDown)
							return;
					}
				}
			} catch (ConnectException e) {
				ERICStatus.setStatusConnectErr(port, host);
				// sleep until try again
				try {
					sleep(SECONDS_TO_SLEEP * 1000);
				} catch (InterruptedException e1) {
					if (shuttingDown)
						return;
				}
			} catch (UnknownHostException e) {
				ERICStatus.setStatusNoHostErr(host);
				return;
			} catch (IOException e) {
				return;
			}
		} while (!shuttingDown);
	}

	public void run() {
		if (isListener)
			runListener();
		else
			runConnector();
	}

	static boolean shouldEscape(char c) {
		return (c == MSG_DELIM_1 || c == MSG_DELIM_2 || c == MSG_ESC_CHAR);
	}

}
