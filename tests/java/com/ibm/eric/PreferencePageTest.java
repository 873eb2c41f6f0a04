/*
 * Tests the preference dialog opened in setup: bundle labels and port validation, connect mode
 * with an empty host, the browser-selection checkbox depending on the other selection features,
 * and the enabled switch. Each test works on the live dialog and the preference store, and some
 * apply changes that reach ERICService. Teardown cancels the dialog only while its shell still
 * exists, then restores SelBrowser and listen mode on Eric.port so later tests start from the same
 * settings.
 */
package com.ibm.eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ERIC's preference page in the Preferences dialog; OK and Apply hand the settings on. */
public class PreferencePageTest {
    private PreferenceDialog dialog;

    @Before
    public void open() throws Exception {
        Eric.start();
        dialog = Eric.openPreferences();
    }

    @After
    public void close() {
        // Apply and Close leaves no shell, so Cancel is clicked only when the dialog is still
        // open.
        if (dialog.getShell() != null) {
            Eric.click(Eric.button(dialog, "Cancel"));
        }
        Eric.store().setValue("PrefPage.Features.SelBrowser", true);
        // Two tests switch to connect mode or disable the plug-in; this puts Listen mode on
        // Eric.port back.
        Eric.settings(true, "Listen", Eric.port, "");
    }

    /**
     * Finds the checkbox by its bundle label, so the lookup follows whatever text the bundle gives
     * the key.
     */
    private Button check(String key) {
        return Eric.button(dialog, ERICMessages.getString(key));
    }

    @Test
    public void labelsComeFromTheBundleAndThePortIsChecked() {
        TabFolder tabs = Eric.find(dialog.getShell(), TabFolder.class, null);
        assertEquals("Communication", tabs.getItem(0).getText());
        assertEquals("Features", tabs.getItem(1).getText());
        assertEquals("Mappings", tabs.getItem(2).getText());
        assertEquals("Select corresponding elements in browsers", check("PrefPage.Features.SelBrowser").getText());

        PreferencePage page = (PreferencePage) dialog.getSelectedPage();
        Text port = Eric.field(dialog, "PrefPage.Communication.Port");
        // 1023 lies below the accepted range, 65536 above it and "port" is not a number; all three
        // give the same error, while 1024 is accepted with no error.
        for (String wrong : new String[] {"1023", "65536", "port"}) {
            Eric.type(port, wrong);
            assertFalse(wrong, page.isValid());
            assertEquals(ERICMessages.getString("PrefPage.Communication.Error.N"), page.getErrorMessage());
        }
        Eric.type(port, "1024");
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());
    }

    @Test
    public void connectModeWithAnEmptyHostConnectsToThisMachine() throws Exception {
        Text host = Eric.field(dialog, "PrefPage.Communication.Host");
        assertFalse("Listen mode", host.isEnabled());
        Eric.click(check("PrefPage.Communication.Connect"));
        assertTrue("Connect mode", host.isEnabled());
        // A local server on a free port plays the RoseRT side; the 5000 ms accept timeout fails
        // the test instead of hanging it.
        try (ServerSocket rosert = new ServerSocket(Eric.freePort())) {
            rosert.setSoTimeout(5000);
            Eric.type(Eric.field(dialog, "PrefPage.Communication.Port"), Integer.toString(rosert.getLocalPort()));
            Eric.type(host, "");
            Eric.click(Eric.button(dialog, "Apply and Close"));
            assertEquals("127.0.0.1", Eric.store().getString("PrefPage.Communication.Host"));
            try (Socket eric = rosert.accept()) {
                // Accepting the socket is not enough; the test waits until the service itself
                // reports a connection.
                assertTrue(Eric.waitFor(5000, () -> ERICService.getDefault().isConnected()));
            }
        }
    }

    @Test
    public void browserSelectionNeedsASelectionFeatureAndCancelRestoresIt() {
        Button browsers = check("PrefPage.Features.SelBrowser");
        // Clicking turns SelProjects off; browsers stays enabled while SelOutline is still on.
        Eric.click(check("PrefPage.Features.SelProjects"));
        assertTrue(browsers.isEnabled());
        Eric.click(check("PrefPage.Features.SelOutline"));
        assertFalse(browsers.isEnabled());
        assertFalse(browsers.getSelection());
        // The store already holds false before OK, and Cancel must set it back to true.
        assertFalse(Eric.store().getBoolean("PrefPage.Features.SelBrowser"));
        Eric.click(Eric.button(dialog, "Cancel"));
        assertTrue(Eric.store().getBoolean("PrefPage.Features.SelBrowser"));
    }

    @Test
    public void disablingStopsTheHandlerAndEnablingListensAgain() {
        Text status = Eric.field(dialog, "PrefPage.Communication.Status");
        // Turning the plug-in off disables controls on all three tabs, sampled once each.
        Eric.click(check("PrefPage.Enabled"));
        assertFalse(Eric.field(dialog, "PrefPage.Communication.Port").isEnabled());
        assertFalse(check("PrefPage.Features.Codesync").isEnabled());
        assertFalse(Eric.field(dialog, "PrefPage.Mappings.MapRoseRT").isEnabled());
        Eric.click(Eric.button(dialog, "Apply"));
        assertTrue(Eric.waitFor(5000, () -> status.getText().equals("Feature not enabled")));
        // Once applied, the status text changes and nothing listens on the port any longer.
        assertFalse(ConnectionTest.listens(Eric.port));

        Eric.click(check("PrefPage.Enabled"));
        Eric.click(Eric.button(dialog, "Apply"));
        assertTrue(Eric.waitFor(5000, () -> status.getText().equals("Listening on port " + Eric.port)));
    }
}
