package com.ibm.eric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The class handling the socket communication.
 * Messages will be extracted from the incoming stream of data.
 */
public class ERICSocketHandler extends Thread{
	/**
	 * First message delimiter (carriage return).
	 */
	public final static char MSG_DELIM_1    = '\r';	
	/**
	 * Second message delimiter (newline).
	 */
	public final static char MSG_DELIM_2    = '\n';	
	/**
	 * Escape character; the character following it is taken literally.
	 */
	public final static char MSG_ESC_CHAR   = '\\';		
	/**
	 * Amount of seconds that we should wait between reconnection tries.
	 */
	public final static int SECONDS_TO_SLEEP = 5;

	/**
	 * The service is needed, to call back with an incoming data package.
	 */
	private ERICService service = null;
	/**
	 * The listener socket is used to listen to the connection from the other side. We won't
	 * communicate on this socket. It is closed on shutdown to stop waiting for a connection.
	 */
	private ServerSocket listener = null;
	/**
	 * The client socket is used to communicate with the other side.
	 */
	private Socket client = null;
	/**
	 * True when we're shutting down.
	 */
	private volatile boolean shuttingDown;
	/**
	 * Defines if we're listening to a socket or if we're connecting to some other side.
	 */
	private boolean isListener;
	/**
	 * Port number value that is used to connect/listen to.
	 */
	private int port;
	/**
	 * Host that is used to connect to.
	 */
	private String host;

	/**
	 * Constructs a new socket handler for listening
	 * @param aPort is the port number we want to listen to
	 */
	public ERICSocketHandler(ERICService aService, int aPort) {
		service = aService;
		shuttingDown = false;
		isListener = true;
		port = aPort;
		host = "";
	}

	/**
	 * Constructs a new socket handler for connecting
	 * @param aPort is the port number we want to connect to
	 * @param aHost is the host name (or IP address) that we want to connect to. 
	 */
	public ERICSocketHandler(ERICService aService, int aPort, String aHost) {
		service = aService;
		shuttingDown = false;
		isListener = false;
		port = aPort;
		host = aHost;
	}

	/**
	 * Called by the ERICService object to stop the communication
	 */
	public void shutdown() {
		// The flag is set before the sockets are closed. The exceptions and returns caused by the
		// close are then read as a shutdown.
		shuttingDown = true;
		try {
			if(null != listener) listener.close();
			if(null != client) client.close();
		}
		catch(IOException e) {
			// our main interest is closing the connections.
			// don't care for exceptions during that,
		}	
	}
	

	/**
	 * Write a message to the socket.
	 * @param message is the message that is sent unmodified.
	 */
	public void write(String message) {
		// Nothing to do when there's nothing.
		if(message.length() == 0) return;
		// .. or when the socket is not there.
		// not using listener socket, as it is not used for IO
		if(null == client) return;
		try {
			// The default platform charset is used. Write errors drop the message silently.
			byte[] msgArray = message.getBytes();
			OutputStream os = client.getOutputStream();
			os.write(msgArray);
		} catch (IOException e) {
			// Write errors are ignored; the message is dropped.
		}		
	}

	/**
	 * Write a message, followed by carriage return and newline(NL).
	 * @param message is the text-formatted message that is sent to the socket.
	 * @see write(instring)
	 */
	public void writeln(String message) {
		// The message is not escaped here. A CR, LF or backslash in it must already be escaped
		// with shouldEscape, or the receiver splits or alters it.
		StringBuffer buffer = new StringBuffer(message);
		buffer.append(MSG_DELIM_1);
		buffer.append(MSG_DELIM_2);
		write(buffer.toString());
	}
	
	/**
	 * Read until the stream ends or fails, passing each complete message
	 * to the service. The result of read will be the number of characters
	 * read.
	 */
	private long read() {
		// setup some convenient variables.
		long nrCharsRead = 0;
		StringBuffer buffer = new StringBuffer();
		// When we're in escape mode, take the next character literally.
		// This is also used to escape the carriage return and newline
		// characters.
		boolean nextEscaped = false;
		
		try {
			InputStream is = client.getInputStream();
			while(true) {
				// Each byte is taken as one char, so multibyte characters arrive as separate
				// chars.
				int res = is.read();
				boolean doSave = false;
				
				// End of stream.
				if(res < 0) break;
				
				// The escaped character is stored literally, even a delimiter or backslash. The
				// escape character itself is neither stored nor counted.
				if(nextEscaped) {
					doSave = true;
					nextEscaped = false;
				}
				else if(res == MSG_ESC_CHAR) nextEscaped = true;
				else if(res == MSG_DELIM_1 || res == MSG_DELIM_2) {
					if(buffer.length() > 0) service.treatBuffer(buffer.toString());
					// No matter what the length is, we can clear this buffer.
					buffer.setLength(0);
				}
				else doSave = true;
				
				if(doSave) {
					buffer.append((char) res);
					// Only stored characters count. A peer that sends only delimiters yields 0,
					// which runConnector treats as no data.
					nrCharsRead ++;
				}
			}
		}
		catch (IOException e) {
			// assume that we're here with a closed socket or so	
		}
		// Characters after the last delimiter are dropped when the stream ends.
		return nrCharsRead;
		
	}
	
	/** 
	 * This internal method makes a server socket and accepts
	 * the remote side. Then it reads from the socket; after the
	 * connection is closed, it listens again until shut down.
	 * @see runConnector
	 */
	private void runListener() {
		try {
			do {
				ERICStatus.setStatusListening(port);

				// A new server socket is opened per connection and closed after accept, so only
				// one peer is served at a time.
				listener = new ServerSocket(port);
				// (listen for the same socket on any local adapter)
				client = listener.accept();
				listener.close();
				listener = null;

				// A shutdown during accept closes the listener and throws into the catch. This
				// check covers a peer accepted just as shutdown began.
				if(shuttingDown) break;

				InetAddress inetAddress = client.getInetAddress();
				String id = inetAddress.getHostName();
				// Falls back to the numeric address for display.
				if (id == null | id == "") id = inetAddress.getHostAddress();
				ERICStatus.setStatusConnected(id);
				service.onConnect();
	
				read();
				service.onDisconnect();
	
				// We're here when the connection is closed. It's safe
				// to release the socket.
				client.close();
				client = null;
			} while (!shuttingDown);
			
		} 
		catch (Exception e) {
			//Do not show a message when disabled has been chosen and the listener socket is closed.
			IPreferenceStore store = ERICPlugin.getDefault().getPreferenceStore();
			 // Closing the listener after disabling also lands here. The error status is shown
			 // only while the feature is enabled.
			 if (store.getBoolean("PrefPage.Enabled")) {
			 		// assume we couldn't listen to the socket.
			 		// User should have to reconfigure.
			 		ERICStatus.setStatusListenErr(port);
			 }
		}
	}
	
	/**
	 * Tries to contact a socket on a remote location as a client. If the other 
	 * side is not present, this method will keep trying.
	 * @see runListener
	 */
	private void runConnector() {
		do {
			try {
				while(true) {
					ERICStatus.setStatusConnecting(port, host);
					client = new Socket(host, port);
					
					if(shuttingDown) return;
		
					ERICStatus.setStatusConnected(host); 
					service.onConnect();

					long nrCharsRead = read();
					service.onDisconnect();
		
					// We received something, or we are shutting down.
					if( ( nrCharsRead != 0) || shuttingDown) {
						client.close();
						client = null;
						break;
					}
					client.close();
					
					try {
						// Wait before trying again.
						Thread.sleep(1000*SECONDS_TO_SLEEP);
					} catch (InterruptedException ie) {
						// can be interrupted; e.g. when we shutdown
						if(shuttingDown) return;
					}
				}
			}
			catch (ConnectException ce) {
				// No peer is listening yet. The connector shows the error, waits, and tries again.
				ERICStatus.setStatusConnectErr(port, host);
				try {
					// Wait before trying again.
					Thread.sleep(1000*SECONDS_TO_SLEEP);
				} catch (InterruptedException ie) {
					// still, we can be interrupted; e.g. when we shutdown
					if(shuttingDown) return;
				}
			}
			catch (UnknownHostException uhe) {
				// An unresolvable host ends the thread for good, and only new settings start
				// another try.
				ERICStatus.setStatusNoHostErr(host);
				break;
			}
			catch (IOException ioe) {
			// Assume that this means we should stop now.
				break;
			}
		} while ((!shuttingDown));
	}

	/**
	 * Thread body: either listens for or connects to the other side, then
	 * passes received messages to the service.
	 */
	public void run() {
		if(isListener) runListener(); else runConnector(); 
	}

	/**
	 * Defines if we should escape the character.
	 * @param c is the character to escape.
	 * @return true if we should escape the character.
	 */
	static boolean shouldEscape(char c) {
		// These are exactly the characters read treats specially.
		if(c == MSG_DELIM_1) return true; 
		if(c == MSG_DELIM_2) return true; 
		if(c == MSG_ESC_CHAR) return true; 
		return false;
	}

}
