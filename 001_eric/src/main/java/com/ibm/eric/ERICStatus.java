/*
 * Keeps one shared status of the ERIC socket connection in static fields (a status code plus the
 * last port and host) and shows it as text on the registered preference page. The socket-handler
 * thread calls the static setters, and each one formats a message and posts it to the SWT display
 * thread with asyncExec. The constructor must run before any static method, since they all go
 * through the static instance. Also offers an asynchronous information box and a blocking yes/no
 * question box.
 */
package com.ibm.eric;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Maintains state of connector and displays it in the preference page, and maintains Question box
 * 
 */
public class ERICStatus {
	
	/**
	 * Each setter updates only the values it takes, so a "Connected to" status keeps whatever port
	 * was stored before.
	 */
	private static int port;
	private static String host;

	private static final int SOCKET_DISABLED   = 0;
	private static final int SOCKET_LISTENING  = 1;
	private static final int SOCKET_CONNECTED  = 2;
	private static final int SOCKET_LISTEN_ERR = 3;
	private static final int SOCKET_CONNECTING = 4;
	private static final int SOCKET_CONNECT_ERR= 5;
	private static final int SOCKET_NOHOST_ERR = 6;
	/**
	 * Picks the message that setStatus() formats; the public setters only ever store one of the
	 * seven constants above.
	 */
	private static int socketStatus = SOCKET_DISABLED;

	private static ERICStatus instance = null;
	private ERICPreferencePage prefPage = null;

	private Object syncObject = null;
	private Display display = null;

	/**
	 * Registers itself as the shared instance and captures the default Display, which later status
	 * updates are posted to.
	 */
	public ERICStatus() {
		instance = this;
		syncObject = new Object();
		display = Display.getDefault();
	}

	/**
	 * The page is swapped under the lock, then the current status is pushed at once, so a newly
	 * opened page shows it without waiting for the next change.
	 */
	public static void setPrefPage(ERICPreferencePage page) {
        synchronized (instance.syncObject) {
            instance.prefPage = page;
        }
        instance.setStatus();
    }

    private void setPrefStatus(final String text) {
        synchronized (syncObject) {
            // With no page registered the text is dropped; the next setPrefPage() re-sends the
            // current status.
            if (instance.prefPage != null) {
                // execute later in SWT display thread
                instance.display.asyncExec(new Runnable() {
                    public void run() {
                        prefPage.setStatus(text);
                    }
                });
            }
        }
    }

    private void setStatus() {
        switch(socketStatus) {
            case SOCKET_DISABLED:   setPrefStatus("Feature not enabled");                            break;
            case SOCKET_LISTENING:  setPrefStatus("Listening on port " + port);                      break;
            case SOCKET_CONNECTED:  setPrefStatus("Connected to " + host);                           break;
            case SOCKET_LISTEN_ERR: setPrefStatus("Can't listen to port " + port);                   break;
            case SOCKET_CONNECTING: setPrefStatus("Connecting to " + host + ":" + port);             break;
            case SOCKET_CONNECT_ERR:setPrefStatus("Can't connect to " + host + ":" + port);          break;
            case SOCKET_NOHOST_ERR: setPrefStatus("Host " + host + " can't be resolved");            break;
            default:                setPrefStatus("*** Unknown socketStatus "+socketStatus+"***");   break;
        }
    }

    private static void setStatus(int status) {
        socketStatus = status;
        instance.setStatus();
    }

    public static void setStatusDisabled() {
        setStatus(SOCKET_DISABLED);
    }

    public static void setStatusListening(int port) {
        ERICStatus.port = port;
        setStatus(SOCKET_LISTENING);
    }

    public static void setStatusConnected(String host) {
        ERICStatus.host = host;
        setStatus(SOCKET_CONNECTED);
    }

    public static void setStatusListenErr(int port) {
        ERICStatus.port = port;
        setStatus(SOCKET_LISTEN_ERR);
    }

    public static void setStatusConnecting(int port, String host) {
        ERICStatus.port = port;
        ERICStatus.host = host;
        setStatus(SOCKET_CONNECTING);
    }

    public static void setStatusConnectErr(int port, String host) {
        ERICStatus.port = port;
        ERICStatus.host = host;
        setStatus(SOCKET_CONNECT_ERR);
    }

    public static void setStatusNoHostErr(String host) {
        ERICStatus.host = host;
        setStatus(SOCKET_NOHOST_ERR);
    }

    /**
     * Shows free text without changing socketStatus, so the next status setter or setPrefPage()
     * call replaces it.
     */
    public static void setStatus(String text) {
        instance.setPrefStatus(text);
    }

    //asynchronous information box
    public static void infoBox(final String capt, final String text) {
        // execute later in SWT display thread
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
				MessageDialog.openInformation(null, capt, text);
			}
		});
	}

    //shared between questionBox and its thread handler
    static boolean questionBoxResult;

    //synchronous yes/no question box
    public static boolean questionBox(final String caption, final String message) {
        // syncExec blocks the calling thread until the dialog closes, so the value read on return
        // is the user's answer: true for Yes, false otherwise.
        questionBoxResult = false;
        // execute in SWT display thread and wait for the answer
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
				// this handler thread is in charge of setting questionBoxResult var
                questionBoxResult = MessageDialog.openQuestion(null, caption, message);
            }
        });
        return questionBoxResult;
    }

}
