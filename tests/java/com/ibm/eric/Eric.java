/*
 * Sets up the plug-in once per JVM in a temporary workspace on a free port, and gives tests the
 * helpers they drive it with. Standard output is copied into a console buffer that tests wait on.
 * pump and waitFor run the SWT event loop, and the tests' waits go through them, so work the
 * plug-in queues on the display gets done. Peer is the other end of the plug-in's socket: it sends
 * encoded commands, and a reader thread splits the replies into lines. The rest find, click and
 * fill widgets in the preference dialog and answer message dialogs.
 */
package com.ibm.eric;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/** The plug-in as the stand-in host starts it (once a JVM), and what the tests drive it with. */
final class Eric {
    static Display display;
    static ERICPlugin plugin;
    static Path workspace;
    static int port;
    /**
     * Everything written to System.out since the last clear; StringBuffer keeps appends and reads
     * synchronized.
     */
    private static final StringBuffer console = new StringBuffer();

    static synchronized ERICPlugin start() throws IOException {
        // Only the first call sets up; later calls return the same plug-in, so all test classes
        // share one plug-in, workspace and port.
        if (plugin == null) {
            workspace = Files.createTempDirectory("eric");
            // Set before the plug-in is created, so that any code reading it sees the temporary
            // folder.
            System.setProperty("eric.workspace", workspace.toString());
            PrintStream out = System.out;
            // Copies standard output into the console buffer, which is how tests see the plug-in's
            // log lines; the single-byte write goes through the array write.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    // Each chunk is decoded on its own with the default charset.
                    console.append(new String(b, off, len));
                }
            }, true));
            display = Display.getDefault();
            plugin = new ERICPlugin(null);
            // The port is stored before earlyStartup, so the handler starts on it.
            port = freePort();
            store().setValue("PrefPage.Communication.Port", Integer.toString(port));
            plugin.earlyStartup();
        }
        return plugin;
    }

    static IPreferenceStore store() {
        return plugin.getPreferenceStore();
    }

    /** Stores the settings as the preference page does and hands them to the service. */
    static void settings(boolean enabled, String mode, int port, String host) {
        store().setValue("PrefPage.Enabled", enabled);
        store().setValue("PrefPage.Communication.Mode", "PrefPage.Communication." + mode);
        store().setValue("PrefPage.Communication.Port", Integer.toString(port));
        store().setValue("PrefPage.Communication.Host", host);
        // settingsAction applies the values just stored to the running service.
        plugin.settingsAction(store());
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // returned, so the port is free but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the event loop until the condition holds or the time is up. */
    static boolean waitFor(long millis, BooleanSupplier condition) {
        // The condition is checked before any pumping, so one that already holds returns true at
        // once; otherwise it pumps in 10 ms slices until the deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(10);
        }
        return true;
    }

    /** Runs the event loop for a while; an exception in a runnable is printed, as Eclipse does. */
    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while runs at least one round, so pump(0) still dispatches what is queued once.
        do {
            try {
                // readAndDispatch returns false once nothing is left in the queue.
                while (display.readAndDispatch()) {
                    // dispatch all that is queued
                }
            } catch (RuntimeException e) {
                // A failing runnable does not end the pump; the rest of the time still runs.
                e.printStackTrace();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the pump early.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    static void clearConsole() {
        console.setLength(0);
    }

    static String console() {
        return console.toString();
    }

    static void awaitConsole(String text) {
        // Fails after five seconds, with the whole console in the message.
        assertTrue("console shows " + text + ":\n" + console, waitFor(5000, () -> console.indexOf(text) >= 0));
    }

    static IFile file(String project, String path) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(project).getFile(path);
    }

    static void write(IFile file, String contents) throws Exception {
        // Bytes in the platform's default charset.
        InputStream in = new ByteArrayInputStream(contents.getBytes());
        if (file.exists()) {
            // force is true and no local history is kept.
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
    }

    static ERICEncoder model(String component, Path folder, String codeGenDir, String language, String makeCmd) {
        // Fields in this order: component, output folder, code generation folder, language, make
        // command.
        return new ERICEncoder(ERICCmd.CMD_MODEL).str("component", component).str("outputDir", folder.toString())
                .str("codeGenDir", codeGenDir).str("language", language).str("makeCmd", makeCmd);
    }

    static ERICEncoder edit(String classifier, String language, String kind, String element, int offset) {
        return new ERICEncoder(ERICCmd.CMD_EDIT).str("classifier", classifier).str("language", language)
                .str("kind", kind).str("element", element).num("offset", offset);
    }

    /** Presses the button of the next message dialog and keeps what the dialog said. */
    static StringBuffer answer(String button) {
        StringBuffer said = new StringBuffer();
        // Must be called before the command that opens the dialog; it checks every 100 ms, up to
        // 100 times, about ten seconds.
        display.timerExec(100, new Runnable() {
            int tries = 100;

            public void run() {
                for (Shell shell : display.getShells()) {
                    // Only a visible shell whose data is a MessageDialog counts.
                    if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
                        // Title, then ": ", then all label texts run together.
                        said.append(shell.getText()).append(": ").append(texts(shell));
                        find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                // After the last try it stops, and the buffer stays empty.
                if (--tries > 0) {
                    display.timerExec(100, this);
                }
            }
        });
        // Empty until the dialog has been answered; callers wait for it to grow.
        return said;
    }

    private static String texts(Composite parent) {
        StringBuilder texts = new StringBuilder();
        // Depth first, labels only, with no separators.
        for (Control child : parent.getChildren()) {
            if (child instanceof Label) {
                texts.append(((Label) child).getText());
            } else if (child instanceof Composite) {
                texts.append(texts((Composite) child));
            }
        }
        return texts.toString();
    }

    /** The widget of that type whose text (without its mnemonic) is the given one. */
    static <T extends Control> T find(Composite parent, Class<T> type, String text) {
        for (Control child : parent.getChildren()) {
            // A match on the child itself wins before its descendants are searched.
            if (type.isInstance(child) && Objects.equals(text, text(child))) {
                return type.cast(child);
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Control control) {
        String text = control instanceof Button ? ((Button) control).getText()
                : control instanceof Label ? ((Label) control).getText()
                : control instanceof Text ? ((Text) control).getText() : null;
        // Ampersands are dropped so that &OK matches OK; other control types give null.
        return text == null ? null : text.replace("&", "");
    }

    /** ERIC's page in a Preferences dialog, opened as the host's prefs command opens it. */
    static PreferenceDialog openPreferences() {
        ERICPreferencePage page = new ERICPreferencePage();
        page.setTitle("ERIC");
        page.init(PlatformUI.getWorkbench());
        PreferenceManager manager = new PreferenceManager();
        manager.addToRoot(new PreferenceNode("com.ibm.eric.ERICPreferencePage", page));
        PreferenceDialog dialog = new PreferenceDialog(null, manager);
        // Opened without blocking so the test keeps running while the dialog is up; the short pump
        // lets it appear.
        dialog.setBlockOnOpen(false);
        dialog.open();
        pump(50);
        return dialog;
    }

    /** The text field that follows the label with that bundle key. */
    static Text field(PreferenceDialog dialog, String key) {
        // Finds the label by its translated text; the field is the sibling right after it in the
        // same parent, so the page must place them in that order.
        Label label = find(dialog.getShell(), Label.class, ERICMessages.getString(key));
        Control[] siblings = label.getParent().getChildren();
        for (int i = 0; i < siblings.length; i++) {
            if (siblings[i] == label) {
                return (Text) siblings[i + 1];
            }
        }
        return null;
    }

    static Button button(PreferenceDialog dialog, String text) {
        return find(dialog.getShell(), Button.class, text);
    }

    /** Clicks a check box, radio button or push button as the user does. */
    static void click(Button button) {
        // A check box toggles; a radio button clears every sibling and selects itself, and since
        // each sibling is cast to Button, its parent must hold only buttons.
        if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        } else if ((button.getStyle() & SWT.RADIO) != 0) {
            for (Control sibling : button.getParent().getChildren()) {
                ((Button) sibling).setSelection(sibling == button);
            }
        }
        // Selection listeners then see the new state, as after a real click.
        button.notifyListeners(SWT.Selection, new Event());
        pump(20);
    }

    static void type(Text text, String value) {
        text.setText(value);
        // Key-up listeners see the new text, as if it had been typed.
        text.notifyListeners(SWT.KeyUp, new Event());
        pump(20);
    }

    /** RoseRT's end of ERIC's socket, connected to the port the plug-in listens on; the console starts anew. */
    static Peer connect() throws Exception {
        return connect(port);
    }

    static Peer connect(int port) throws Exception {
        Socket socket = null;
        // Retries for five seconds, pumping in between so the plug-in can open its port.
        long end = System.currentTimeMillis() + 5000;
        while (socket == null) {
            try {
                socket = new Socket("localhost", port);
            } catch (IOException e) {
                assertTrue("ERIC listens on " + port, System.currentTimeMillis() < end);
                pump(50);
            }
        }
        Peer peer = new Peer(socket);
        // Waits until the service reports the connection, so commands sent next reach a connected
        // handler.
        assertTrue("ERIC is connected", waitFor(5000, () -> ERICService.getDefault().isConnected()));
        // Cleared so console waits see only what follows the connect.
        clearConsole();
        return peer;
    }

    static final class Peer implements AutoCloseable {
        final Socket socket;
        /**
         * Lines the reader thread has decoded, waiting for receive.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Peer(Socket socket) {
            this.socket = socket;
            Thread reader = new Thread(() -> {
                try {
                    InputStream in = socket.getInputStream();
                    StringBuilder line = new StringBuilder();
                    boolean escaped = false;
                    for (int c; (c = in.read()) >= 0;) {
                        // An escaped character is kept, even a CR, LF or backslash; an unescaped
                        // CR or LF ends a line, and an empty line is dropped, so CRLF yields one
                        // line.
                        if (escaped || (c != '\\' && c != '\r' && c != '\n')) {
                            line.append((char) c);
                            escaped = false;
                        } else if (c == '\\') {
                            escaped = true;
                        } else if (line.length() > 0) {
                            lines.add(line.toString());
                            line.setLength(0);
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // Daemon, so a reader blocked on the socket does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void send(ERICEncoder line) throws IOException {
            // Each command is sent as its text plus CRLF, in the default charset.
            socket.getOutputStream().write((line + "\r\n").getBytes());
        }

        /** The next line ERIC sends within the time, or null. */
        String receive(long millis) {
            // Waits up to the given time; a line that comes later stays queued for the next
            // receive.
            waitFor(millis, () -> !lines.isEmpty());
            return lines.poll();
        }

        public void close() throws IOException {
            socket.close();
            // Waits up to five seconds for the service to see the disconnect, without failing if
            // it does not.
            waitFor(5000, () -> !ERICService.getDefault().isConnected());
        }
    }
}
