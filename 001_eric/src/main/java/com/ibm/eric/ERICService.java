package com.ibm.eric;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Main service class for the ERIC plugin, contains a socket listener
 * and a decoder for the ERIC protocol, and handles preference store
 * and logging.
 */
public class ERICService {

	/**
	 * The static accessors below read this instance, so an ERICService must be constructed before
	 * getDefault returns non-null; a later construction replaces it.
	 */
	private ERICPlugin plugin = null;
	private ERICDecoder decoder = null;
	private ERICAction action = null;
	private static ERICService instance = null;
	private IWorkspaceRoot root;

	private ERICSocketHandler handler = null;
	private Thread thread = null;

	/**
	 * The last settings applied by settingsAction. Starting disabled means the first call that
	 * enables the feature always starts a handler.
	 */
	private boolean isEnabled = false;
	private boolean isListener = false;
	private int port = 0;
	private String host = "";
    private int cmd = ERICCmd.CMD_NONE;
	private boolean connected = false;
	/**
	 * Number of files counted since sendCodesyncBegin. Only a count of exactly one leads to a
	 * codesync message.
	 */
	private int nrCodesyncs = 0;
    /**
     * True while an incoming command is being processed. noCodesyncBlockTime records when
     * processing last ended, and sendCodesyncEnd stays silent until noCodesyncTimeout ms after
     * that. For example, a flush 1500 ms after a command ends is dropped, and one 2000 ms after is
     * sent.
     */
    private boolean noCodesync = false;
    private long noCodesyncBlockTime = 0;
    private final static long noCodesyncTimeout = 2000; // ms

    /**
	 * Constructs a loader service.
	 * 
	 * @param plugin
	 *            the plugin instance
	 */
	public ERICService(ERICPlugin plugin) {
		this.plugin = plugin;
		decoder = new ERICDecoder();
		action = new ERICAction(this);
		instance = this;

		// add resource and selection listeners
		this.root = ResourcesPlugin.getWorkspace().getRoot();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				new ERICEventListener.ResourceChangeListener(this));
		// Only windows open at construction time get a selection listener; windows opened later
		// are not covered here.
		IWorkbenchWindow[] ws = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		for (int i = 0; i < ws.length; i++) {
			ws[i]
					.getSelectionService()
					.addSelectionListener(
							new ERICEventListener.SelectionListener(this));
		}
	}

	/**
	 * Gets the loader instance.
	 * 
	 * @return the loader instance
	 */
	public static ERICService getDefault() {
		return instance;
	}

    /**
     * Reads the string setting that is associated with the key.
     */
	String getStoreString(String key) {
		return ERICPlugin.getDefault().getPreferenceStore().getString(key);
	}

    /**
     * Reads the Boolean setting that is associated with the key.
     */
	boolean getStoreBoolean(String key) {
		return ERICPlugin.getDefault().getPreferenceStore().getBoolean(key);
	}

    /**
     * Event handler invoked when a property changes.
     */
	public void settingsAction(boolean isEnabled, boolean isListener, int port, String host) {
        // A running handler is replaced only when the role changes or the endpoint of the same
        // role changes. A listener ignores host changes, and applying identical settings leaves
        // the open socket untouched.
        boolean stop = false;
        boolean startListener = false;
        boolean startConnector = false;

        if (!this.isEnabled) { // disabled -> enabled
            if (isEnabled && isListener)
                startListener = true;
            if (isEnabled && !isListener)
                startConnector = true;
        }
        else if (this.isListener) { // was listener
            if (!isEnabled)
                stop = true;
            else if (!isListener)
                startConnector = true;
            else if (port != this.port)
                startListener = true;
        }
        else { // was connector
            if (!isEnabled)
                stop = true;
            else if (isListener)
                startListener = true;
            else if (port != this.port || !host.equals(this.host))
                startConnector = true;
        }
        // shutdown older socket handler
        if (stop || startListener || startConnector) {
            // shutdown closes the sockets so a blocked accept or read returns. The interrupt wakes
            // a connector sleeping between retries. The old thread is not joined.
            if (handler != null) {
                handler.shutdown();
                thread.interrupt();
            }
            handler = null;
            thread = null;
        }
        // start new socket handler
        if (startListener) {
            handler = new ERICSocketHandler(this, port);
        }
        else if (startConnector) {
            handler = new ERICSocketHandler(this, port, host);
        }
        if (startListener || startConnector) {
            thread  = new Thread(handler);
            thread.start();
        }
		// save new settings
		this.isEnabled = isEnabled;
		this.isListener = isListener;
		this.port = port;
		this.host = host;
	}

    /**
     * Event handler invoked when socket connects.
     */
    void onConnect() {
        connected = true;
    }

    /**
     * Event handler invoked when socket disconnects.
     */
	void onDisconnect() {
        connected = false;
    }

    /**
     * Indicates if socket is currently connected to a server socket.
     */
	public boolean isConnected() {
        return connected;
    }

    /**
     * Writes a message to the socket.
     */
    public void writeSocket(final String msg) {
        // Logged before the handler check, so the traffic log also shows messages that were
        // dropped.
        logPort("TX: " + msg);
        if (handler == null) {
            logPort("TX: there is no handler - message not sent");
            return;
        }
        // writeln appends CR LF. The handler drops the text silently when no socket is connected.
        handler.writeln(msg);
    }

    /**
     * Processes an incoming message (called by handler's thread).
     */
    public void treatBuffer(final String finalBuffer) {
        // execute later in SWT display thread
        Display.getDefault().asyncExec(new Runnable() {
            // Commands run one at a time on the display thread in arrival order, and the socket
            // reader never waits for them.
            public void run() {
                treatBufferDisplayThread(finalBuffer);
            }
        });
    }
    
    /**
     * Processes an incoming message
     * (called by SWT display thread via treatBuffer).
     */
    public void treatBufferDisplayThread(String finalBuffer) {

        // lines below ignore data received since the start of flushing
        // and ignore stray data with a short timeout before the start of flushing
        noCodesync = true;
        logPort("RX: " + finalBuffer);
        try {
            // The decoder's fields are read in the order the sender encoded them. The order of the
            // getStr and getNum calls in each case must match that order.
            switch (cmd = decoder.getCmd(finalBuffer)) {
                case ERICCmd.CMD_MODEL: {
                    String componentName = decoder.getStr();
                    String outputDirName = decoder.getStr();
                    String codeGenDirName = decoder.getStr();
                    String language = decoder.getStr();
                    String compMakeCmd = decoder.getStr();
                    // An empty component name makes the model command a no-op.
                    if (!componentName.equals(""))
                        action.handleCmdModel(componentName, outputDirName, codeGenDirName, language, compMakeCmd);
                   break;
                }
                case ERICCmd.CMD_REFRESH: {
                    action.handleCmdRefresh();
                    break;
                }
                case ERICCmd.CMD_EDIT: {
                    String classifier = decoder.getStr();
                    String language = decoder.getStr();
                    String kind = decoder.getStr();
                    String element = decoder.getStr();
                    long offset = decoder.getNum();
                    String err = action.handleCmdEdit(classifier, language, kind, element, offset);
                    // An empty result means success. Any other text goes back to the modeling tool
                    // as an error message.
                    if (!err.equals(""))
                        sendMessage("error", err);
                    break;
                }
                default:
                    System.out.println("ERICService.treatBuffer: can't handle command "+cmd);
            }
        } //try
        catch (Exception e) {
            System.out.println("ERICService.treatBuffer: got exception: " + e.toString());
            e.printStackTrace();
        }
        // Runs whether or not processing threw. It clears the block and starts the
        // noCodesyncTimeout window.
        cmd = ERICCmd.CMD_NONE;
        noCodesyncBlockTime = new Date().getTime();
        noCodesync = false;
    }

    /**
     * Writes a message.
     * 
     * @param sev
     *            the severity
     * @param msg
     *            the message content
     */
	private void logMessage(String sev, String msg) {

        final String finalSev = sev;
        final String finalMsg = msg;

		// determine whether to send message to console
		String debugLogging = getStoreString(sev);
		// The preference stored under the severity key selects the output. "PrefPage.Debug.None"
		// suppresses the message, "PrefPage.Debug.Both" adds a dialog, and any other value goes to
		// the console only.
		if (debugLogging.equals("PrefPage.Debug.None"))
			return;

		// open message box when requested
		if (debugLogging.equals("PrefPage.Debug.Both")) {
			// execute later in SWT display thread
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (finalSev.equals("PrefPage.Debug.ShowEclipseExceptions"))
						MessageDialog.openError(null, "RoseRT Integration Exception", finalMsg);
					else if (finalSev.equals("PrefPage.Debug.ShowEclipseErrors"))
						MessageDialog.openError(null, "RoseRT Integration Error", finalMsg);
					else if (finalSev.equals("PrefPage.Debug.ShowEclipseWarnings"))
						MessageDialog.openWarning(null, "RoseRT Integration Warning", finalMsg);
					else if (finalSev.equals("PrefPage.Debug.ShowEclipseInfo"))
						MessageDialog.openInformation(null, "RoseRT Integration Information", finalMsg);
					else if (finalSev.equals("PrefPage.Debug.ShowEclipsePort"))
						MessageDialog.openInformation(null, "RoseRT Integration Port Traffic", finalMsg);
				}
			});
		}

		// send message to console
		String currentTime = new SimpleDateFormat("HH.mm:ss").format(new Date());
		// The console line looks like "14.05:09 P ERIC: TX: ...", using pattern HH.mm:ss. An
		// unknown severity prints '-'.
		char sevList = '-';
		if (sev.equals("PrefPage.Debug.ShowEclipseExceptions"))
			sevList = 'X';
		else if (sev.equals("PrefPage.Debug.ShowEclipseErrors"))
			sevList = 'E';
		else if (sev.equals("PrefPage.Debug.ShowEclipseWarnings"))
			sevList = 'W';
		else if (sev.equals("PrefPage.Debug.ShowEclipseInfo"))
			sevList = 'I';
		else if (sev.equals("PrefPage.Debug.ShowEclipsePort"))
			sevList = 'P';
		System.out.println(currentTime + ' ' + sevList + ' ' + "ERIC: " + msg);
	}

	/**
	 * Writes an exception message.
	 * 
	 * @param msg
	 *            the message content
	 */
	public void logExc(String msg) {
		logMessage("PrefPage.Debug.ShowEclipseExceptions", msg);
	}

	/**
	 * Writes an error message.
	 * 
	 * @param msg
	 *            the message content
	 */
	public void logErr(String msg) {
		logMessage("PrefPage.Debug.ShowEclipseErrors", msg);
	}

	/**
	 * Writes a warning message.
	 * 
	 * @param msg
	 *            the message content
	 */
	public void logWarn(String msg) {
		logMessage("PrefPage.Debug.ShowEclipseWarnings", msg);
	}

	/**
	 * Writes an information message.
	 * 
	 * @param msg
	 *            the message content
	 */
	public void logInfo(String msg) {
		logMessage("PrefPage.Debug.ShowEclipseInfo", msg);
	}

	/**
	 * Writes a port traffic message.
	 * 
	 * @param msg
	 *            the message content
	 */
	public void logPort(String msg) {
		logMessage("PrefPage.Debug.ShowEclipsePort", msg);
	}

	/**
	 * Gets the file extension for a specific language.
	 * 
	 * @param language
	 *            the language name
	 * @return the extension
	 */
	String getExtension(String language) {
		// An unknown language such as "Ada" gives ".unknown_language.Ada", which getValidExtension
		// rejects.
		if (language.equals("C++")) return (".cpp");
		else if (language.equals("C")) return (".c");
		else if (language.equals("Java")) return (".java");
		else return (".unknown_language." + language);
	}

	/**
	 * Gets the header file extension for a specific language.
	 * 
	 * @param language
	 *            the language name
	 * @return the extension
	 */
	String getHeaderExtension(String language) {
		if (language.equals("C++")) return (".h");
		else if (language.equals("C")) return (".h");
		else if (language.equals("Java")) return (".java");
		else return (".unknown_language." + language);
	}

    /**
     * Returns true if file HAS an extension we know
     */
	boolean getValidExtension(String path) {
		// A case-sensitive suffix test, so ".C", ".hpp" or ".cc" do not count.
		if (path.endsWith(".cpp"))
			return (true);
		else if (path.endsWith(".c"))
			return (true);
		else if (path.endsWith(".h"))
			return (true);
		else if (path.endsWith(".java"))
			return (true);
		else
			return (false);
	}

    /**
     * Begin flushing information.
     */
	void sendCodesyncBegin() {
		nrCodesyncs = 0;
	}

    /**
     * Flush information about one file.
     */
	void sendCodesync(String path) {
		// A null path is counted as a file.
		if(path == null || getValidExtension(path))
			++nrCodesyncs;
	}

    /**
     * End flushing information
     * (Add action here if successive files can be flushed down the wire).
     */
	void sendCodesyncEnd() {
        // Checked in this order: while a command is being processed, then inside the timeout
        // window, and only then by count. The codesync sends fixed values, not the path.
        if (noCodesync)
            logInfo("ERICService.sendCodesyncEnd noCodesync set");
        else if (new Date().getTime() < (noCodesyncBlockTime + noCodesyncTimeout))
            logInfo("ERICService.sendCodesyncEnd before timeout");
        else if (nrCodesyncs == 1)
            writeSocket(new ERICEncoder(ERICCmd.CMD_CODESYNC).str("test", "null").toString());
        else if (nrCodesyncs > 1) {
			logInfo("ERICService.sendCodesyncEnd nrCodesyncs == " + nrCodesyncs + ", no action unless == 1");
		}
	}

    /**
     * Send a message to be displayed on the modeling tool
     * messsage with "error" severity sets messsage in red on modeling tool
     */
    void sendMessage(String severity, String text) {
        writeSocket(new ERICEncoder(ERICCmd.CMD_MESSAGE)
            .str("severity", severity)
            .str("text",     text)
            .toString());
    }

    /**
     * Send a navigate message to the modeling tool.
     */
	public void sendNavigate(String filepath, int lineNumber) {
		sendNavigate(filepath, lineNumber, false);
	}

    /**
     * Send a navigate message to the modeling tool.
     */
	public void sendNavigate(String filepath, int lineNumber,
			boolean useLineNumberInFile) {
		// localize vars
		int lineNo = lineNumber;

		// change all backslashes to forward-slashes
		filepath = filepath.replace('\\', '/');
		// For example, "\Proj\src\a.h" becomes "Proj/src/a.h", giving project "Proj" and path
		// "src/a.h". The path must be non-empty and contain a '/' after the leading one; otherwise
		// charAt or substring throws.
		if (filepath.charAt(0) == '/')
			filepath = filepath.substring(1);

		// separate into project and path
		int i = filepath.indexOf('/');
		String projectName = filepath.substring(0, i);
		String projectPath = filepath.substring(i + 1, filepath.length());

		// parse header file for modeling tool info
		if (ERICFileParser.parse(root.getProject(projectName).getFile(projectPath)) == false) {
			// The static ERICFileParser getters below query the file parsed here.
			logErr("ERICService.sendNavigate(S,i): could not parse file:("
					+ projectPath + ")");
			return;
		}

		// check for tags
        if (useLineNumberInFile) {
        	// With this flag, the caller's line number is mapped through the parsed file instead
        	// of being used directly.
        	lineNo = ERICFileParser.getLineNumber(lineNumber);
		}

		// if kind.equals("") then probably initialization list
        // (which is after the destructor line)
		String classifier = ERICFileParser.getClassifier(lineNo);
		String kind = ERICFileParser.getKind(lineNo);
		if (kind.equals("")) {
			lineNo += 2;
			kind = ERICFileParser.getKind(lineNo);
		}
		String element = ERICFileParser.getElement(lineNo);

		// send msg to modeling tool
		if (element.equals("")) {
            boolean mbox = true;
            // In this mode, a line without an element is ignored silently unless the file has no
            // tags at all.
            if (useLineNumberInFile) {
                // only want to message when user asks, not constantly
                mbox = ERICFileParser.hasNoRmeTags();
            }
			if (mbox == true) {
                MessageDialog.openWarning(null, "Rose RealTime Integration",
                          "Unable to navigate to RoseRT\n"
                        + "since the code was generated without model tags.");
            }
		} else {
			// inBrowser is sent as 1 or 0 from the SelBrowser preference.
			writeSocket(new ERICEncoder(ERICCmd.CMD_NAVIGATE)
					.str("classifier",   classifier)
					.str("kind",         kind)
					.str("element",      element)
					.num("inBrowser",    getStoreBoolean("PrefPage.Features.SelBrowser") ? 1L : 0L)
                    .toString());
		}
	}

}
