package com.ibm.eric;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * This class is meant to be instantiated once (the instance is kept in a static variable).
 */
public class ERICStatus {
	/**
	 * Last reported port.
	 */
	private static int port;
	/**
	 * Last reported host.
	 */
	private static String host;
	
	// A mini poor-mans enum.
	private static final int SOCKET_DISABLED    = 0;
	/**
	 * Used only to select the text in setStatus.
	 */
	private static final int SOCKET_LISTENING   = 1;
	private static final int SOCKET_CONNECTED   = 2;
	private static final int SOCKET_LISTEN_ERR  = 3;
	private static final int SOCKET_CONNECTING  = 4;
	private static final int SOCKET_CONNECT_ERR = 5;
	private static final int SOCKET_NOHOST_ERR  = 6;

	// This variable contains the current socket status.
	private static int socketStatus = SOCKET_DISABLED;
	
	/** 
	 * The instance is globally accessible for thread sync.
	 */
	private static ERICStatus instance = null;
	
	/**
	* The preference page on which the status text is shown, if any.
	*/
	private ERICPreferencePage prefPage = null;
	/**
	 * See prefPage. When it's there, it will be updated -- synchronized.
	 */
	private Object syncObject = null;
	private Display display = null;

	/**
	 * Result of the last questionBox.
	 */
	static boolean questionBoxResult;
	
	/**
	 * Constructs the status object
	 */
	public ERICStatus() {
		// This must run before any static method, since they all dereference instance.
		instance = this;		
		syncObject = new Object();
		display = Display.getDefault();
	}

	/**
	 * Assign the preference page and show the current status to the preference page.
	 * @param aPrefPage is the preference page on which the status is displayed.
	 */
	public static void setPrefPage(ERICPreferencePage aPrefPage) {
		// The page is set from the display thread and read from the socket thread, hence the lock.
		synchronized(instance.syncObject) {
			instance.prefPage = aPrefPage;
		}
		// A newly assigned page shows the current status at once.
		instance.setStatus();
	}
	
	/**
	 * If we have a preference page, set a text there.
	 * @param aText Is displayed on the preference page as soon as we have a preference
	 * page.
	 */
	private void setPrefStatus(String aText) {
		final String text = aText;
		synchronized(syncObject) {
			if(null != instance.prefPage) {
				// Widgets may only be touched on the display thread. asyncExec keeps the socket
				// thread from blocking.
				instance.display.asyncExec(new Runnable() {
					public void run() {
						ERICStatus.this.prefPage.setStatus(text);
					}
				});
			}		
		}
	}
	
	/**
	 * Attempts to inform the user with some useful message, preferably
	 * to be able to correct this problem.
	 */
	private void setStatus() {
		switch (socketStatus) {
			case SOCKET_DISABLED:
				setPrefStatus("Feature not enabled");
				break;
			case SOCKET_LISTENING:
				setPrefStatus("Listening on port " + port);
				break;
			case SOCKET_CONNECTED:
				setPrefStatus("Connected to " + host);
				break;
			case SOCKET_LISTEN_ERR:
				setPrefStatus("Can't listen to port " + port);
				break;
			case SOCKET_CONNECTING:
				setPrefStatus("Connecting to " + host + ":" + port);
				break;
			case SOCKET_CONNECT_ERR:
				setPrefStatus("Can't connect to " + host + ":" + port);
				break;
			case SOCKET_NOHOST_ERR:
				setPrefStatus("Host " + host + " can't be resolved");
				break;
			default:
			{
				// Should never happen
				setPrefStatus("*** Unknown socketStatus " + socketStatus + "***");
			}
			break;
		}
	}
	
	/**
	 * Set the status to the desired new value, and call setStatus to get it printed.
	 * @param aStatus is the new status
	 */
	private static void setStatus(int aStatus) {
		socketStatus = aStatus;
		instance.setStatus();
	}
	
	/**
	 * Store the new status and show it on the preferences page.
	 */
	public static void setStatusDisabled() {
		setStatus(SOCKET_DISABLED);
	}

	/**
	 * Store the new status and show it on the preferences page.
	 * @param aPort is the port on which we're listening to
	 */
	public static void setStatusListening(int aPort) {
		// The port is stored first because the status text reads it.
		port = aPort;
		setStatus(SOCKET_LISTENING);
	}

	/**
	 * Store the new status and show it on the preferences page.
	 * @param aHost is the remote host to which we have a connection.
	 */
	public static void setStatusConnected(String aHost) {
		host = aHost;
		setStatus(SOCKET_CONNECTED);
	}

	/**
	 * Store the new status and show it on the preferences page.
	 * @param aPort is the port on which we can't listen.
	 */
	public static void setStatusListenErr(int aPort) {
		port = aPort;
		setStatus(SOCKET_LISTEN_ERR);
	}

	/**
	 * Store the new status and show it on the preferences page.
	 * @param aPort is the port to which we're connecting
	 * @param aHost is the host to which we're connecting
	 */
	public static void setStatusConnecting(int aPort, String aHost) {
		port = aPort;
		host = aHost;
		setStatus(SOCKET_CONNECTING);
	}

	/**
	 * Store the new status and show it on the preferences page.
	 * @param aPort is the port on which we can't connect to
	 * @param aHost is the host to which we can't connect
	 */
	public static void setStatusConnectErr(int aPort, String aHost) {
		port = aPort;
		host = aHost;
		setStatus(SOCKET_CONNECT_ERR);
	}

	/**
	 * Store the new status and show it on the preferences page.
	 * @param aHost is the hostname that can't be resolved.
	 */
	public static void setStatusNoHostErr(String aHost) {
		host = aHost;
		setStatus(SOCKET_NOHOST_ERR);
	}

	/**
	 * This can be used to change the status to an application-defined value
	 * @param aText is the text to display
	 */
	public static void setStatus(String aText) {
		// The text is shown without changing socketStatus. The next setPrefPage shows the coded
		// status again.
		instance.setPrefStatus(aText);
	}

	/**
	 * Display an info box, with some simple text.
	 * @param aCapt is the caption, which is used in the header bar.
	 * @param aText is the message
	 */
	public static void infoBox(String aCapt, String aText) {
		final String capt = aCapt;
		final String text = aText;
		// Returns at once, without waiting for the box to close.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() { MessageDialog.openInformation(null, capt, text); }
		});
	}

	/**
	 * Display a question box and wait for the answer.
	 * @param aCapt is the caption, which is used in the header bar.
	 * @param aText is the message
	 * @return true if the user answered yes.
	 */
	public static boolean questionBox(String aCapt, String aText) {
		final String capt = aCapt;
		final String text = aText;
		questionBoxResult = false;
		// syncExec blocks the caller until the user answers. The result is passed back through the
		// static field.
		Display.getDefault().syncExec(new Runnable() {
			public void run() { questionBoxResult = MessageDialog.openQuestion(null, capt, text); }
		});
		// now questionBoxResult contains the actual value.
		return questionBoxResult;
	}
}
