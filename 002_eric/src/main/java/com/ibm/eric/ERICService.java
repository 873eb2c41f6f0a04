package com.ibm.eric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Communication service between Eclipse and RoseRT.
 */
public class ERICService{
	/**
	 * Reference to the plugin. Gives access to the preferences.
	 */
	private ERICPlugin plugin = null;
	/**
	 * Reference to the decoder which will process the incoming messages.
	 */
	private ERICDecoder decoder = null;
	/**
 	 * Reference to the action.
 	 */
	private ERICAction action = null;
	/**
	 * Reference to the single ERIC service instance. 
	 */
	private static ERICService instance = null;
	/**
	 * Workspace root, used to resolve projects and files.
	 */
	private IWorkspaceRoot root;
	/**
	 * Handler for the socket communication.
	 */
	private ERICSocketHandler handler = null;
	/**
	 * The thread reading the socket 
	 */
	private Thread thread = null;
	/**
	 * Is true when the feature is enabled
	 */
	private boolean isEnabled = false;
	/**
	 * Is true when the listener is enabled
	 */
	private boolean isListener = false;
	/**
	 * Port number value that is used to connect/listen to
	 */
	private int port = 0;
	/**
	 * Host that is used to connect to.
	 */
	private String host = "";
	/**
	 * Contains the command number during ERIC event servicing.
	 */
	private int cmd = ERICCmd.CMD_NONE;
	/**
	 * Will be true when the socket is connected to the other side and can exchange information.
	 */
	private boolean connected = false;
	/**
	 * Counts the number of "codesync" events.
	 */
	private int nrCodesyncs = 0;
	/**
	 * Will be true when we should not send a codesync message. 
	 * (As long as the command is active, we don't want to send messages)
	 */
	private boolean noCodesync = false;
	/**
	 * (internal) time at which the last received command was finished
	 */
	private long noCodesyncBlockTime = 0;
	/**
	 * (internal) timeout value, after which codesync can be shown again (in milliseconds)
	 */
	private static final long noCodesyncTimeout = 2000;

	/**
	 * Constructs a new ERICService. This should only be done once, and that should be done
	 * by the ERICPlugin on start-up.
	 * @param aPlugin is a reference to the plugin.
	 * @see ERICPlugin
	 */
	public ERICService(ERICPlugin aPlugin) {
		plugin = aPlugin;
		decoder = new ERICDecoder();
		action = new ERICAction(this);
		// The static instance is set here, so getDefault returns null until this constructor has
		// run, and a second construction replaces the first instance.
		instance = this;
		root = ResourcesPlugin.getWorkspace().getRoot();
		// Add the listeners
		// 1. Resource change listener
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
			new ERICEventListener.ResourceChangeListener(this)
		);
		// 2. Selection listener
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		// Only the windows open at this moment get a selection listener.
		for(int i=0; i<windows.length; ++i) {
			windows[i].getSelectionService().addSelectionListener(
				new ERICEventListener.SelectionListener(this)
		);
		}
	}

	/**
	 * Returns the ERIC service instance;
	 * @return ERIC service instance.
	 */
	public static ERICService getDefault() {
		return instance;
	}

	/** 
	 * Implements internal method used to read a preference.
	 * @param  key is the name of the preference.
	 * @return an empty string, if the preference was not found.
	 */
	String getStoreString(String key) {
		return ERICPlugin.getDefault().getPreferenceStore().getString(key);
	}

	/** 
	 * Implements internal method used to read a preference.
	 * @param  key is the name of the preference.
	 * @return false, if the preference was not found.
	 */
	boolean getStoreBoolean(String key) {
		return ERICPlugin.getDefault().getPreferenceStore().getBoolean(key);
	}

	/**
	 * (internal) method that is called as soon as the user has made other settings
	 * for the ERIC feature. It will disable a previous open connection, or it will
	 * (re-)establish the connection, if needed.
	 * @param newIsEnabled is true when the feature should be enabled.
	 * @param newIsListener is true when the feature will wait for the other side to connect. 
	 *   (Else it will connect itself).
	 * @param newPort is the port number that we will use.
	 * @param newHost is the host name or IP address that we will connect to. (Not used when
	 *   we're only listening).
	 */
	public void settingsAction(boolean newIsEnabled, boolean newIsListener, int newPort, String newHost) {
		boolean doDisable = false;
		boolean doListen = false;
		boolean doConnect = false;
		
		// Transition table. From disabled, only enabling starts a socket. From enabled, disabling
		// stops it, and switching mode restarts it in the new mode.
		if(!isEnabled) {
			if( newIsEnabled &&  newIsListener) doListen = true; 
			if( newIsEnabled && !newIsListener) doConnect = true;
			// (!newIsEnabled && *) does nothing.
		}
		else {
			if(isListener) {	// Was listener
				if(!newIsEnabled) doDisable = true;
				else {
					if(!newIsListener) doConnect = true;
					else {
						// A listener that stays a listener restarts only on a new port, because
						// listening does not use the host.
						if(newPort != port) doListen = true;
					}
				}
			}
			else {				// Was connector
				if(!newIsEnabled) doDisable = true;
				else {
					if(newIsListener) doListen = true;
					else {
						// newHost must not be null here.
						if ((newPort != port) || (!newHost.equals(host))) doConnect = true;
					}
				}
			}
		}
		
		// (Re-)establish new state. Shutdown old thread, if we are doing
		// something with the socket.
		if(doDisable || doListen || doConnect) {
			// The old socket is stopped before a new one is made, so a listener on an unchanged
			// port can bind again. Shutdown closes the sockets, which ends a blocking accept or
			// read, and interrupt ends a sleep between reconnection tries.
			if(handler != null) {
				handler.shutdown();
				thread.interrupt();
			}
			handler = null;
			thread = null;
		}

		// In listen mode only the port is passed, and the host is ignored.
		if(doListen) handler = new ERICSocketHandler(this, newPort);
		else if(doConnect) handler = new ERICSocketHandler(this, newPort, newHost);

		// After a disable, handler and thread stay null, so writeSocket only logs.
		if(doListen || doConnect) {
			//Start the thread
			thread = new Thread(handler);
			thread.start();
		}
		
		// Store the new settings
		isEnabled = newIsEnabled;
		isListener = newIsListener;
		port = newPort;
		host = newHost;
	}

	/**
	 * Handle the "onConnect" message from the socket handler
	 */
	void onConnect() {
		connected = true;
	}

	/**
	 * Handle the "onDisconnect" message from the socket handler.
	 */
	void onDisconnect() {
		connected = false;
	}

	/**
	 * Check if we're (still) connected to the other side.
	 * @return true if we're connected, else false 	
	 */
 	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Send a desired message to the outside world.
	 * @param message is not checked for format or validity.
	 */
	public void writeSocket(String message) {
		logPort("TX: " + message);
		// While disabled, or before the first connection settings, a message is logged and
		// dropped.
		if(handler == null) logPort("TX: there is no handler - message not sent");
		else handler.writeln(message);
	}

	/**
	 * The function that is called by the socket handler when a message is received.
	 * @param buffer contains a complete message, without the delimiters.
	 * The message is processed asynchronously on the display thread.
	 * @see treatBufferDisplayThread
	 */
	public void treatBuffer(final String buffer) {
		// This is called on the socket thread. The work is queued to the display thread, so
		// reading continues while commands run one after another in arrival order.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				treatBufferDisplayThread(buffer);
			}
		});
	}

	/**
	 * Decodes a received message and executes its command. Runs on the display thread.
	 * @param buffer is the complete message, without the delimiters.
	 * @see treatBuffer
	 */
	public void treatBufferDisplayThread(String buffer) {
		// At the start of the action, noCodesync must be true to prevent
		// sending of Codesync messages that will be echoes to the other side.
		noCodesync = true;
		logPort("RX: " + buffer);
		// Get the command and get it's args from the buffer.
		try {
			// The decoder hands out the arguments in sequence, so the order of the getStr and
			// getNum calls must match the order the other side sends them.
			cmd = decoder.getCmd(buffer);
			switch(cmd) {
				case ERICCmd.CMD_MODEL:
					String componentName = decoder.getStr();
					String outputDirName = decoder.getStr();
					String codeGenDirName = decoder.getStr();
					String language = decoder.getStr();
					String compMakeCmd = decoder.getStr();
					// Component name cannot be empty.
					if(!componentName.equals(""))
						action.handleCmdModel(componentName, outputDirName, codeGenDirName, language, compMakeCmd);
					break;
				case ERICCmd.CMD_REFRESH:
					action.handleCmdRefresh();
					break;
				case ERICCmd.CMD_EDIT:
					String classifier = decoder.getStr();
					String _language = decoder.getStr();
					String kind =decoder.getStr();
					String element = decoder.getStr();
					long offset = decoder.getNum();
					// An empty result means success. Any other text is returned to the other side
					// as an "error" message.
					String result = action.handleCmdEdit(classifier, _language, kind, element, offset);
					if(!result.equals("")) sendMessage("error", result);
					break;
				default:
					System.out.println("ERICService.treatBuffer: can't handle command " + cmd);
					break;
			}
		}
		catch(Exception e) {
			System.out.println("ERICService.treatBuffer: got exception: " + e.toString());
			e.printStackTrace();
		}
		
		// At the end the action from the other side, we can allow Codesync
		// message again.
		cmd = ERICCmd.CMD_NONE;
		// The block time is set before noCodesync is cleared. sendCodesyncEnd then stays silent
		// for noCodesyncTimeout more. Example: a command finishing at t=10000 ms suppresses
		// codesyncs until t=12000 ms.
		noCodesyncBlockTime = (new Date()).getTime();
		noCodesync = false;
	}

	/**
	 * Internal method to get access to the logging mechanism in ERIC.
	 * Messages are always written to System.out; depending on the preference
	 * they are also shown in a dialog, or dropped entirely.
	 * @param severity
	 * @param message
	 */
	private void logMessage(String severity, String message) {
		String action = getStoreString(severity); 
		// The preference value stored under the severity key selects the output. "None" drops the
		// message, "Both" also opens a dialog, and any other value prints only.
		if(action.equals("PrefPage.Debug.None")) return;
		if(action.equals("PrefPage.Debug.Both")) {
			final String finalSev = severity;
			final String finalMsg = message;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// Dialogs must be opened on the display thread, hence asyncExec. This method
					// itself may run on the socket thread.
					if(finalSev.equals("PrefPage.Debug.ShowEclipseExceptions"))
						MessageDialog.openError(null, "RoseRT Integration Exception", finalMsg);
					else if(finalSev.equals("PrefPage.Debug.ShowEclipseErrors"))
							MessageDialog.openError(null, "RoseRT Integration Error", finalMsg);
					else if(finalSev.equals("PrefPage.Debug.ShowEclipseWarnings"))
							MessageDialog.openWarning(null, "RoseRT Integration Warning", finalMsg);
					else if(finalSev.equals("PrefPage.Debug.ShowEclipseInfo"))
							MessageDialog.openInformation(null, "RoseRT Integration Information", finalMsg);
					else if(finalSev.equals("PrefPage.Debug.ShowEclipsePort"))
							MessageDialog.openInformation(null, "RoseRT Integration Port Traffic", finalMsg);
					// else nothing.
				}
			});
		}
		// Example output: "14.05:09 P ERIC: RX: ...".
		DateFormat format= new SimpleDateFormat("HH.mm:ss");
		String time = format.format(new Date());
		char sev = '-';
		// An unknown severity key prints '-' as its letter.
		if(severity.equals("PrefPage.Debug.ShowEclipseExceptions")) sev = 'X';
		else if(severity.equals("PrefPage.Debug.ShowEclipseErrors")) sev = 'E';
		else if(severity.equals("PrefPage.Debug.ShowEclipseWarnings")) sev = 'W';
		else if(severity.equals("PrefPage.Debug.ShowEclipseInfo")) sev = 'I';
		else if(severity.equals("PrefPage.Debug.ShowEclipsePort")) sev = 'P';

		System.out.println(time + ' ' + sev + " ERIC: " + message);
	}

	/** 
	 * Perform logExc(text): display an exception.
	 * @param text the text message
	 */
	public void logExc(String text) { logMessage("PrefPage.Debug.ShowEclipseExceptions", text); }
	/** 
	 * Perform logErr(text): display an error.
	 * @param text the text message
	 */
	public void logErr(String text) { logMessage("PrefPage.Debug.ShowEclipseErrors", text); }
	/** 
	 * Perform logWarn(text): display a warning.
	 * @param text the text message
	 */
	public void logWarn(String text) { logMessage("PrefPage.Debug.ShowEclipseWarnings", text); }
	/** 
	 * Perform logInfo(text): display some information.
	 * @param text the text message
	 */
	public void logInfo(String text) { logMessage("PrefPage.Debug.ShowEclipseInfo", text); }
	/** 
	 * Perform logPort(text): display the port traffic.
	 * @param text the text message
	 */
	public void logPort(String text) { logMessage("PrefPage.Debug.ShowEclipsePort", text); }

	/**
	 * For a language, return the extension of the implementation files.
	 * @param language the language
	 * @return extension including leading dot.
	 */
	String getExtension(String language) {
		// An unknown language gives, for example, ".unknown_language.Ada". That never matches
		// getValidExtension.
		if(language.equals("C++"))
			return ".cpp";
		else if(language.equals("C"))
			return ".c";
		else if(language.equals("Java"))
			return ".java";		
		else return ".unknown_language." + language;
	}

	/**
	 * For a language, return the extension of the header files.
	 * @param language the language
	 * @return extension including leading dot.
	 */
	String getHeaderExtension(String language) {
		if(language.equals("C++"))
			return ".h";
		else if(language.equals("C"))
			return ".h";
		else if(language.equals("Java"))
			return ".java";		
		else return ".unknown_language." + language;
	}

	/**
	 * Find if the extension from the given filename is one of the ones that we know.
	 * @param filename is not checked to exist or anything like that, only the extension
	 * is checked.
	 * @return true if this is a known extension.
	 */
	boolean getValidExtension(String filename) {
		if(filename.endsWith(".cpp"))        return true;
		// The match is case-sensitive, so "a.CPP" is not valid.
		if(filename.endsWith(".c"))          return true;
		if(filename.endsWith(".h"))          return true;
		if(filename.endsWith(".java"))       return true;
		return false;
	}
	
	/**
	 * Called when a codesync message is processed from the listener.
	 * Resets the counter.
	 */
	void sendCodesyncBegin() {
		nrCodesyncs = 0;
	}

	/**
	 * Called when a codesync message is processed from the listener.
	 * After checking if the extension of the filename equals a 
	 * <ul>
	 * <li>C,
	 * <li>Cpp,
	 * <li>H or
	 * <li>Java</ul>
	 * the nr of messages will be incremented.
	 * @param filename is relative filename of the currently processed code block.
	 * @see getValidExtension 
	 */
	void sendCodesync(String filename) {
		// A null filename is counted as well.
		if((null == filename) || getValidExtension(filename))
			++nrCodesyncs;
	}
	
	/**
	 * Called when a codesync message is processed from the listener.
	 * Called when all codesync entities are being sent. No other filenames
	 * will appear.
	 */
	void sendCodesyncEnd() {
		// The checks are ordered: an active command first, then the timeout after a command, then
		// the count. Only a count of exactly one sends anything, and zero is silent.
		if(noCodesync) {
			logInfo("ERICService.sendCodesyncEnd noCodesync set");
		}
		else if((new Date()).getTime() < noCodesyncBlockTime+noCodesyncTimeout) {
			// Too soon after a command from the other side.
			logInfo("ERICService.sendCodesyncEnd before timeout");
		}
		else if(nrCodesyncs == 1) {
			ERICEncoder encoder = new ERICEncoder(ERICCmd.CMD_CODESYNC);
 			// The codesync message carries one fixed argument and no file name.
 			writeSocket(encoder
				.str("test", "null")
				.toString()
			);
		}	
		else if(nrCodesyncs > 1) {
			// Only a single synchronized file triggers a message.
			logInfo("ERICService.sendCodesyncEnd nrCodesyncs == " + nrCodesyncs + ", no action unless == 1" );
		}
	}

	/**
	 * To send some message (intended for the user via RoseRT) to RoseRT. No
	 * assumptions are made to the kind of severity that is chosen.
	 * @param severity has not been validated
	 * @param text is sent over to RoseRT without checking contents.
	 */
	void sendMessage(String severity, String text) {
		ERICEncoder encoder = new ERICEncoder(ERICCmd.CMD_MESSAGE);
		writeSocket(
			encoder
				.str("severity", severity)
				.str("text", text)
				.toString()
		);
	}
	

	/**
	 * This will attempt to send the location as it would be seen by RoseRT
	 * and let RoseRT go to the line.
	 * Same as sendNavigate(path, lineNumber, false).
	 * @param path is the complete path to the file
	 * @param lineNumber is a line number in the file to point to.
	 */
	public void sendNavigate(String path, int lineNumber) {
		sendNavigate(path, lineNumber, false);
	}

	/**
	 * This will attempt to send the location as it would be seen by RoseRT
	 * and let RoseRT go to the line.
	 * @param path is the complete path to the file
	 * @param value is, depending on valueIsPos,
	 * <ul><li> either lineNumber (more-or-less) in the file to point to,
	 * <li> or a position in a file (file "pointer").</ul>
	 * @param valueIsPos tells what the value tells.
	 */
	public void sendNavigate(String path, int value, boolean valueIsPos) {
		// Substitute \ by / in the path ..
		path = path.replace('\\', '/');
		// .. and strip a leading / so the path starts with the project
		if(path.charAt(0) == '/') path = path.substring(1);
		// Split into project name and file name.
		int slashPos  = path.indexOf('/'); 

		// Example: "\Proj\src\a.cpp" becomes "Proj/src/a.cpp", giving project "Proj" and file
		// "src/a.cpp". The path must be non-empty and have a '/' after the project name, or
		// substring throws.
		String projName = path.substring(0, slashPos);
		String fileName = path.substring(slashPos+1, path.length());
		
		IProject project = root.getProject(projName);
		IFile file = project.getFile(fileName);
		// The getters below read the state of the file parsed here.
		if(!ERICFileParser.parse(file)) {
			logErr("ERICService.sendNavigate(S,i): could not parse file:(" + fileName + ")");
		}
		else {
			// A position is turned into a line number first. From then on value is a line number.
			if(valueIsPos) value = ERICFileParser.getLineNumber(value);
			String classifier = ERICFileParser.getClassifier(value);
			String kind       = ERICFileParser.getKind(value);
			if(kind.equals("")) {
				// No kind on this line; look two lines further.
				value += 2;
				kind = ERICFileParser.getKind(value);
			}
			String element = ERICFileParser.getElement(value);
			if(element.equals("")) {
				boolean shouldWarn = true;
				// For a position, warn only when the file has no tags at all. For a line number,
				// always warn.
				if(valueIsPos) shouldWarn = ERICFileParser.hasNoRmeTags();
				if(shouldWarn)
					MessageDialog.openWarning(null, "Rose RealTime Integration",
						"Unable to navigate to RoseRT\nsince the code was generated without model tags."
					);
			}
			else {
				ERICEncoder encoder = new ERICEncoder(ERICCmd.CMD_NAVIGATE);
				writeSocket(
					encoder
						.str("classifier", classifier)
						.str("kind",       kind)
						.str("element",    element)
						.num("inBrowser",  getStoreBoolean("PrefPage.Features.SelBrowser") ? 1L : 0L)
						.toString()
				);
			}
		}
	}
}
