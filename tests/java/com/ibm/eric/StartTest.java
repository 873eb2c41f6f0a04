package com.ibm.eric;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The host constructs the plug-in and calls earlyStartup(); ERIC then listens on its port. */
public class StartTest {
    @Test
    public void startedPluginListensOnTheStoredPort() throws Exception {
        Eric.start();
        assertEquals("PrefPage.Communication.Listen", Eric.store().getString("PrefPage.Communication.Mode"));
        // The peer closes even if awaiting the console line fails.
        try (Eric.Peer peer = Eric.connect()) {
            peer.send(new ERICEncoder(ERICCmd.CMD_NONE));
            // The console line confirms the plug-in received and decoded the empty command.
            Eric.awaitConsole("ERIC: RX: <none>");
        }
    }
}
