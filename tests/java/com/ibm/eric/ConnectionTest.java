/*
 * Checks the plug-in's connection handling over real sockets. In Listen mode it serves one client
 * at a time, and the status text on the preference page follows it. In Connect mode it retries,
 * and it closes a connection that ends without data. A settings change moves or stops the handler.
 * It also checks how blanks, empty strings and escapes travel in an edit command and its error
 * reply. Tests change the shared settings, so each one ends by restoring enabled Listen mode on
 * the shared port.
 */
package com.ibm.eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The socket handler in Listen and Connect mode, the status texts and the wire format. */
public class ConnectionTest {
    @Before
    public void start() throws Exception {
        Eric.start();
    }

    @After
    public void listenAgain() {
        // Restores enabled Listen mode on the shared port after each test, since several tests
        // change the mode, the port or the enabled switch.
        Eric.settings(true, "Listen", Eric.port, "");
    }

    @Test
    public void listenerServesOneClientAfterAnotherAndShowsItsStatus() throws Exception {
        PreferenceDialog dialog = Eric.openPreferences();
        Text status = Eric.field(dialog, "PrefPage.Communication.Status");
        try (Eric.Peer first = Eric.connect()) {
            assertTrue(Eric.waitFor(5000, () -> status.getText().equals("Connected to localhost")));
            // While one client is connected the listener accepts no other, so a probe connection
            // to the port fails.
            assertFalse("one client at a time", listens(Eric.port));
        }
        // Closing the client sends the status back to listening on the same port.
        assertTrue(Eric.waitFor(5000, () -> status.getText().equals("Listening on port " + Eric.port)));
        try (Eric.Peer next = Eric.connect()) {
            next.send(Eric.model("Wire", Eric.workspace.resolve("Wire"), "", "C++", "make"));
            next.send(Eric.edit("Logical View::Nowhere", "C++", "operation", "run()", 0));
            // 52 is the length of the text after it: 44 characters up to the first quote, then
            // "run()" with its two quotes and the final period, 8 more.
            assertEquals("message severity 5 error text 52 Unable to find generated code for Operation \"run()\".",
                    next.receive(5000));
        }
        Eric.click(Eric.button(dialog, "Cancel"));
    }

    @Test
    public void wireCarriesBlanksEmptyStringsAndEscapesAndSkipsUnknownCommands() throws Exception {
        try (Eric.Peer peer = Eric.connect()) {
            peer.send(Eric.model("Wire", Eric.workspace.resolve("Wire"), "", "C++", "make"));
            peer.send(new ERICEncoder(ERICCmd.CMD_LOG).str("text", "no such command here"));
            // Empty language, and an element holding a blank, a backslash, CR and LF; the peer's
            // reader undoes the escaping, so the expected line holds those raw characters.
            peer.send(Eric.edit("Logical View::Nowhere", "", "operation", "a b\\c\r\nd", 0));
            // 55 follows the same count as 52 above, with this 8-character element in place of
            // run().
            assertEquals("message severity 5 error text 55 Unable to find generated code for Operation \"a b\\c\r\nd\".",
                    peer.receive(5000));
            // The log command gets no reply, so only the edit's line comes back.
            assertNull(peer.receive(200));
        }
    }

    @Test
    public void connectorRetriesUntilThePeerListens() throws Exception {
        PreferenceDialog dialog = Eric.openPreferences();
        Text status = Eric.field(dialog, "PrefPage.Communication.Status");
        int port = Eric.freePort();
        try (Eric.Peer peer = Eric.connect()) {
            // Switched while a client is connected, to a port nothing listens on yet.
            Eric.settings(true, "Connect", port, "localhost");
        }
        // In Connect mode a failed attempt shows host and port in the status.
        assertTrue(Eric.waitFor(5000, () -> status.getText().equals("Can't connect to localhost:" + port)));
        try (ServerSocket rosert = new ServerSocket(port)) {
            // The accept must come within eight seconds, which shows the connector keeps retrying
            // after the failure shown above.
            rosert.setSoTimeout(8000);
            try (Socket eric = rosert.accept()) {
                assertTrue(Eric.waitFor(5000, () -> status.getText().equals("Connected to localhost")));
            }
        }
        Eric.click(Eric.button(dialog, "Cancel"));
    }

    @Test
    public void connectorClosesAConnectionThatEndsWithoutData() throws Exception {
        int port = Eric.freePort();
        try (ServerSocket rosert = new ServerSocket(port)) {
            try (Eric.Peer peer = Eric.connect()) {
                Eric.settings(true, "Connect", port, "localhost");
            }
            rosert.setSoTimeout(8000);
            try (Socket eric = rosert.accept()) {
                // Ends the stream with no data; the read must then see end of stream within three
                // seconds.
                eric.shutdownOutput();
                eric.setSoTimeout(3000);
                assertEquals("ERIC closes its end before it tries again", -1, eric.getInputStream().read());
            }
        }
    }

    @Test
    public void settingsChangeStopsTheOldHandlerAndStartsTheNew() throws Exception {
        int port = Eric.freePort();
        // changed while RoseRT is connected: the old handler is reading, not about to open its port
        try (Eric.Peer peer = Eric.connect()) {
            Eric.settings(true, "Listen", port, "");
        }
        // The change stops the old listener, so its port refuses connections.
        assertFalse("old port closed", listens(Eric.port));
        try (Eric.Peer peer = Eric.connect(port)) {
            Eric.settings(false, "Listen", port, "");
        }
        // Disabling stops the handler, so the new port refuses connections too.
        assertFalse("disabled", listens(port));
    }

    static boolean listens(int port) {
        // True only when a connection opens; any failure, refused or otherwise, gives false.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
