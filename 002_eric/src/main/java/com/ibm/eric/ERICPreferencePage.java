package com.ibm.eric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This is the plugin's preference page.  It makes use of the preference
 * store of the ERICPlugin class.
 *
 */
public class ERICPreferencePage extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage, IPropertyChangeListener {

	public static final String PLUGIN_ID = "com.ibm.eric"; //$NON-NLS-1$
	
	// Main Parts
	public static final String PREFIX = "PrefPage"; //$NON-NLS-1$
	public static final String P_ENABLED = PREFIX + ".Enabled"; //$NON-NLS-1$
	public static final String P_DESCRIPT = PREFIX + ".Description"; //$NON-NLS-1$
	
	// Communication Parts
	public static final String C_PREFIX = PREFIX + ".Communication"; //$NON-NLS-1$
	public static final String C_MODE = C_PREFIX + ".Mode"; //$NON-NLS-1$
	public static final String C_PORT = C_PREFIX + ".Port"; //$NON-NLS-1$
	public static final String C_HOST = C_PREFIX + ".Host"; //$NON-NLS-1$
	public static final String C_STATUS = C_PREFIX + ".Status"; //$NON-NLS-1$
	public static final String C_LISTEN = C_PREFIX + ".Listen"; //$NON-NLS-1$
	public static final String C_CONNECT = C_PREFIX + ".Connect"; //$NON-NLS-1$
	public static final String C_ERROR_N = C_PREFIX + ".Error.N"; //$NON-NLS-1$
	public static final String C_DEF_PORT = "21145"; //$NON-NLS-1$
	
	// Features Parts
	public static final String F_PREFIX = PREFIX + ".Features"; //$NON-NLS-1$
	public static final String F_CODESYNC = F_PREFIX + ".Codesync"; //$NON-NLS-1$
	public static final String F_SELPROJ = F_PREFIX + ".SelProjects"; //$NON-NLS-1$
	public static final String F_SELOUTL = F_PREFIX + ".SelOutline"; //$NON-NLS-1$
	public static final String F_SELBROWS = F_PREFIX + ".SelBrowser"; //$NON-NLS-1$
	
	// Mappings Parts
	public static final String M_PREFIX = PREFIX + ".Mappings"; //$NON-NLS-1$
	public static final String M_MAP_E = M_PREFIX + ".MapEclipse"; //$NON-NLS-1$
	public static final String M_MAP_R = M_PREFIX + ".MapRoseRT"; //$NON-NLS-1$
	
	// Debug Parts
	public static final String D_PREFIX = PREFIX + ".Debug"; //$NON-NLS-1$
	public static final String D_E_EXCEPT = D_PREFIX + ".ShowEclipseExceptions"; //$NON-NLS-1$
	public static final String D_E_ERRORS = D_PREFIX + ".ShowEclipseErrors"; //$NON-NLS-1$
	public static final String D_E_WARN = D_PREFIX + ".ShowEclipseWarnings"; //$NON-NLS-1$
	public static final String D_E_INFO = D_PREFIX + ".ShowEclipseInfo"; //$NON-NLS-1$
	public static final String D_E_PORT = D_PREFIX + ".ShowEclipsePort"; //$NON-NLS-1$
	public static final String D_R_ERR = D_PREFIX + ".ShowRoseRTErrors"; //$NON-NLS-1$
	public static final String D_R_WARN = D_PREFIX + ".ShowRoseRTWarnings"; //$NON-NLS-1$
	public static final String D_R_INFO = D_PREFIX + ".ShowRoseRTInfo"; //$NON-NLS-1$
	public static final String D_NONE = D_PREFIX + ".None"; //$NON-NLS-1$
	public static final String D_CONSOLE = D_PREFIX + ".Console"; //$NON-NLS-1$
	public static final String D_BOTH = D_PREFIX + ".Both"; //$NON-NLS-1$
	
	/**
	 * Set by Apply and cleared by OK and Cancel. It decides whether Cancel restores F_SELBROWS and
	 * whether OK unregisters the page from ERICStatus.
	 */
	boolean applyClicked;

	private BooleanFieldEditor isEnabled;
	/**
	 * Maps each tab composite to the list of its field editors. FieldEditor.setEnabled needs the
	 * parent composite, so enableAll walks this map. isEnabled is not in it, so the master switch
	 * itself is never disabled.
	 */
	private Map editors;
	
	private Composite communicationTabComposite;
	private RadioGroupFieldEditor communicationMode;
	private NumFieldEditor communicationPort;
	private StringFieldEditor communicationHost;
	private Text communicationCurrentStatus;
	private Label communicationCurrentStatusLabel;
	
	private Composite featuresTabComposite;
	private BooleanFieldEditor featuresCodeSync;
	private BooleanFieldEditor featuresSelectProjects;
	private BooleanFieldEditor featuresSelectOutline;
	private BooleanFieldEditor featuresSelectElementsInBrowsers;
	/**
	 * The F_SELBROWS store value as of page creation or the last Apply; performCancel writes it
	 * back.
	 */
	private boolean featuresSelectElementsInBrowsersInitialValue;
	
	/**
	 * String field editor that only accepts port numbers (1024 to 65535).
	 */
	public static class NumFieldEditor extends StringFieldEditor {
		/**
		 * Creates a new port number field editor 
		 */
		public NumFieldEditor(String name, String labelText, Composite parent) {
			super(name, labelText, parent);
			setErrorMessage(ERICMessages.getString(C_ERROR_N));
		}

		/**
		 * Checks whether the text input field contains a valid port number.
		 *
		 * @return <code>true</code> if the field contains an integer between 1024
		 *  and 65535, and <code>false</code> if the field does not represent an
		 *  integer or the integer is outside that range.
		 */
		protected boolean doCheckState() {

			// A failed parse leaves 0, which is below the range, so empty or non-numeric text
			// counts as invalid.
			int value = 0;
			try {
				value = Integer.parseInt(getStringValue());
			} catch (Exception e) {
				// do nothing - not a number
			}			
			
			// Ports below 1024 are rejected as well as those above 65535; the default 21145 is
			// inside this range.
			if (value >= 1024 && 65535 >= value) {
				return true;
			} else {
				return false;
			}
		}

	} // class NumFieldEditor

	public ERICPreferencePage() {
		super(GRID);
		setPreferenceStore(ERICPlugin.getDefault().getPreferenceStore());
		setDescription(ERICMessages.getString(P_DESCRIPT));

		initializeDefaults();
		applyClicked = false;
		editors = new HashMap();
	}

	/**
	 * Sets the default values in the plugin's preference store
	 */
	private void initializeDefaults() {

		IPreferenceStore store = getPreferenceStore();
		
		store.setDefault(P_ENABLED, true);
		
		// C_HOST gets no default, so it starts empty; performOk fills it in for Connect mode.
		store.setDefault(C_MODE, C_LISTEN);
		store.setDefault(C_PORT, C_DEF_PORT);
		
		store.setDefault(F_CODESYNC, true);
		store.setDefault(F_SELPROJ, true);
		store.setDefault(F_SELOUTL, true);
		store.setDefault(F_SELBROWS, true);
	}
	
	/**
	 * Sets the status message to "st".
	 */
	public void setStatus(String st) {
		// Only usable after createContents has created the status field; before that,
		// communicationCurrentStatus is null.
		communicationCurrentStatus.setText(st);
	}
		
	/**
	 * Creates the widgets for the communication mode tab
	 */
	private Control createCommunicationTab(Composite parent) {

		ArrayList communicationEditors = new ArrayList();
		
		communicationTabComposite = new Composite (parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		communicationTabComposite.setLayout(layout);

		communicationMode = new RadioGroupFieldEditor (
				C_MODE,
				ERICMessages.getString(C_MODE),
				1,
				new String[][] {
					{ERICMessages.getString(C_LISTEN),C_LISTEN},
					{ERICMessages.getString(C_CONNECT),C_CONNECT}
				},
				communicationTabComposite );
		addField (communicationMode);
		communicationEditors.add(communicationMode);

		communicationPort = new NumFieldEditor (
				C_PORT,
				ERICMessages.getString(C_PORT),
				communicationTabComposite );
		// Limits typing only; doCheckState still enforces the numeric range.
		communicationPort.setTextLimit(6);
		addField (communicationPort);
		communicationEditors.add(communicationPort);
				
		communicationHost = new StringFieldEditor (
				C_HOST,
				ERICMessages.getString(C_HOST),
				communicationTabComposite );
		addField(communicationHost);
		communicationEditors.add(communicationHost);
			
		communicationCurrentStatusLabel = new Label(communicationTabComposite, SWT.HORIZONTAL);
		communicationCurrentStatusLabel.setText(ERICMessages.getString(C_STATUS));
		communicationCurrentStatus = new Text(
				communicationTabComposite,
				(SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE));
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		communicationCurrentStatus.setLayoutData(data);
		// Registers the editors for enableAll. The status label and text are not field editors, so
		// enableAll handles them on their own.
		editors.put(communicationTabComposite, communicationEditors);
		
		return communicationTabComposite;
	}

	/**
	 *Creates the widgets for the features tab
	 */
	private Control createFeaturesTab(Composite parent) {
		
		ArrayList featuresEditors = new ArrayList();
		
		featuresTabComposite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		featuresTabComposite.setLayout(layout);
		
		featuresCodeSync = new BooleanFieldEditor(
				F_CODESYNC,
				ERICMessages.getString(F_CODESYNC),
				featuresTabComposite);
		addField(featuresCodeSync);
		featuresEditors.add(featuresCodeSync);
		
		featuresSelectProjects = new BooleanFieldEditor(
				F_SELPROJ,
				ERICMessages.getString(F_SELPROJ),
				featuresTabComposite);
		addField(featuresSelectProjects);
		featuresEditors.add(featuresSelectProjects);
		
		featuresSelectOutline = new BooleanFieldEditor(
				F_SELOUTL,
				ERICMessages.getString(F_SELOUTL),
				featuresTabComposite);
		addField(featuresSelectOutline);
		featuresEditors.add(featuresSelectOutline);
		
		featuresSelectElementsInBrowsers = new BooleanFieldEditor(
				F_SELBROWS,
				ERICMessages.getString(F_SELBROWS),
				featuresTabComposite);
		addField(featuresSelectElementsInBrowsers);
		featuresEditors.add(featuresSelectElementsInBrowsers);
		
		// Captured before createContents calls enableAll, whose call to initializeFeaturesTab may
		// already force F_SELBROWS to false in the store.
		featuresSelectElementsInBrowsersInitialValue = getPreferenceStore().getBoolean(F_SELBROWS);
		editors.put(featuresTabComposite, featuresEditors);
				
		return featuresTabComposite;
	}

	/**
	 * Creates the widgets for the mapping tab
	 */
	private Control createMappingTab(Composite parent) {
		ArrayList mappingEditors = new ArrayList();
		
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		
		StringFieldEditor mapEclipse = new StringFieldEditor( 
				M_MAP_E,
				ERICMessages.getString(M_MAP_E),
				composite);
		addField(mapEclipse);
		mappingEditors.add(mapEclipse);
		
		StringFieldEditor mapRoseRT = new StringFieldEditor( 
				M_MAP_R,
				ERICMessages.getString(M_MAP_R),
				composite);
		addField(mapRoseRT);
		mappingEditors.add(mapRoseRT);

		editors.put(composite, mappingEditors);
		return composite;
	}
	
	/**
	 * Creates the widgets for the debug tab (not shown in the shipping version)
	 */
	private Control createDebugTab(Composite parent) {
		
		Group composite = new Group(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setText("*** NOTE: THIS TAB WILL NOT BE VISIBLE IN THE SHIPPING VERSION! ***");//$NON-NLS-1$

		String deflabel[][] = {{"None", D_NONE}, 
							   {"Console", D_CONSOLE},
							   {"Console and Dialog", D_BOTH}//$NON-NLS-1$
							  };
		
		addField(new RadioGroupFieldEditor(
				D_E_EXCEPT, "Show Eclipse exceptions:",3,deflabel,composite));//$NON-NLS-1$
		addField(new RadioGroupFieldEditor(
				D_E_ERRORS, "Show Eclipse errors:",3,deflabel,composite));//$NON-NLS-1$
		addField(new RadioGroupFieldEditor(
				D_E_WARN, "Show Eclipse warnings:",3,deflabel,composite));//$NON-NLS-1$
		addField(new RadioGroupFieldEditor(
				D_E_INFO, "Show Eclipse info:",3,deflabel,composite));//$NON-NLS-1$
		addField(new RadioGroupFieldEditor(
				D_E_PORT, "Show Eclipse port traffic:",3,deflabel,composite));//$NON-NLS-1$
		
		return composite;
	}
	
	/*
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		
		isEnabled = new BooleanFieldEditor( 
				P_ENABLED,
				ERICMessages.getString(P_ENABLED),
				parent);	
		addField(isEnabled);
		
		TabFolder tabFolder = new TabFolder(parent, SWT.NULL);
		GridData gridData = new GridData (GridData.FILL_BOTH);
		tabFolder.setLayoutData(gridData);
	
		TabItem item = new TabItem(tabFolder, SWT.NULL);	
		item.setText(ERICMessages.getString(C_PREFIX));
		item.setControl(createCommunicationTab(tabFolder));

		item = new TabItem(tabFolder, SWT.NULL);
		item.setText(ERICMessages.getString(F_PREFIX));
		item.setControl(createFeaturesTab(tabFolder));
		
		item = new TabItem(tabFolder, SWT.NULL);	
		item.setText(ERICMessages.getString(M_PREFIX));
		item.setControl(createMappingTab(tabFolder));
		
		Dialog.applyDialogFont(tabFolder);
		// initialize() loads every editor from the store and makes this page their property change
		// listener. It must come before enableAll, which reads the radio button selections.
		initialize();
		checkState();
		// Uses stored values, since the editors have just been loaded from the store.
		enableAll(getPreferenceStore().getBoolean(P_ENABLED), true);
		
		return tabFolder;
	}
	
	/**
	 * When the preference page is shown, the values displayed come from the
	 * plugin.  This method provides for the possibility that the user has
	 * modified, but not yet saved, the values.  Thus this method is only 
	 * called if the "cancel" button was pressed.
	 */
	public boolean performCancel() {

		ERICStatus.setPrefPage(null);
		
		// initializeFeaturesTab writes false for F_SELBROWS straight into the store, not through
		// an editor, so Cancel must put back the value captured earlier. After Apply, the applied
		// value stays.
		if (!applyClicked) {
			getPreferenceStore().setValue(F_SELBROWS, featuresSelectElementsInBrowsersInitialValue);
		}

		applyClicked = false;
		return super.performCancel();
	}

	/**
	 * This method loads the values from this page into the plugin.  This
	 * method is called when the "apply" button is pressed.
 	 */
	protected void performApply() {
		
		applyClicked = true;
		super.performApply();
		// Captures the value just applied, so a later Cancel restores this one rather than the
		// value from when the page opened.
		featuresSelectElementsInBrowsersInitialValue = getPreferenceStore().getBoolean(F_SELBROWS);
	}
	
	/**
	 * This method loads the values from this page into the plugin.  This
	 * method is called when the "ok" button is pressed.
	 */
	public boolean performOk() {
		
		Composite c = communicationMode.getRadioBoxControl(communicationTabComposite); 
		Control buttons[] = c.getChildren();
		// The radio buttons are children in the order given in createCommunicationTab, so index 1
		// is Connect; reordering those entries breaks this cast and the choice.
		Button connectButton = (Button) buttons[1];

		// An empty host in Connect mode is replaced before super.performOk, so the loopback
		// address is the value written to the store.
		if (connectButton.getSelection() && communicationHost.getStringValue().equals("")) { //$NON-NLS-1$
			communicationHost.setStringValue("127.0.0.1");//$NON-NLS-1$
		}
		boolean ret = super.performOk();
		// Runs after super.performOk so the plugin reads the values just stored by the editors.
		ERICPlugin.getDefault().settingsAction(getPreferenceStore());

		// On OK, the page gets removed.  On Apply, we'd like our status to persist.
		if (!applyClicked) {
			ERICStatus.setPrefPage(null);
		}
		
		applyClicked = false;
		
		// If the plugin is not enabled, set the status message.
		if (!ERICPlugin.getDefault().getPreferenceStore().getBoolean(P_ENABLED)) {
			ERICStatus.setStatusDisabled();
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * Method declared on FieldEditorPreferencePage.  We don't bother with this method in
	 * these classes because the editors are created in createContents.
	 */
	public void createFieldEditors() {
	}
	
	/**
	 * This method provides a way to initialize this page - NOT the plugin values.
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		
		// Registers the page with ERICStatus; performCancel and performOk clear it again.
		ERICStatus.setPrefPage(this);
		initializeCommunicationTab();
		initializeFeaturesTab(true);
	}

	public void propertyChange(PropertyChangeEvent e) {
		
		Object eSrc = e.getSource();
		
		// if we're modifying the connection mode, adjust the host
		if (eSrc instanceof RadioGroupFieldEditor) {
			if (eSrc == communicationMode) {
				initializeCommunicationTab();
			}
		}
		
		// Either checkbox can switch the Browser option on or off, so it is rechecked from the
		// current editor values.
		if (eSrc == featuresSelectProjects || eSrc == featuresSelectOutline) {
			initializeFeaturesTab(false);
		}
		
		if (eSrc == isEnabled) {
			// Only runs the dependent-field logic when enabling; see enableAll.
			enableAll(isEnabled.getBooleanValue(), false);
		}
		
		// This override replaces the inherited listener, so the page's valid state is updated here
		// for every editor change.
		checkState();
	}
	
	private void initializeFeaturesTab(boolean useStoredValues) {
		
		// Also called from init, before createContents has built the tab; then there is nothing to
		// update.
		if (featuresTabComposite == null) {
			return;
		}
		boolean mustEnable;
		if (useStoredValues) {
			// With true, the result comes from saved values. With false, it comes from the unsaved
			// checkbox states, so the Browser option follows edits the user has not yet stored.
			mustEnable = getPreferenceStore().getBoolean(F_SELPROJ) || getPreferenceStore().getBoolean(F_SELOUTL);
		} else {
			mustEnable = featuresSelectProjects.getBooleanValue() || featuresSelectOutline.getBooleanValue();
		}
		featuresSelectElementsInBrowsers.setEnabled(mustEnable, featuresTabComposite);
		
		// if the field gets disabled, we also want to set the current store value to 'false'
		if (!mustEnable) {
			// The store is written directly so the disabled checkbox shows false and keeps that
			// value; performCancel undoes this if the page is cancelled.
			getPreferenceStore().setValue(F_SELBROWS, false);
			featuresSelectElementsInBrowsers.load();
		}	
	}
	
	/**
	 * Enable or disable the Host editor depending on whether or not Listen is selected.
	 */
	private void initializeCommunicationTab() {
		
		// Also called from init, before the tab exists.
		if (communicationTabComposite == null) {
			return;
		}
		Composite c = communicationMode.getRadioBoxControl(communicationTabComposite); 
		Control buttons[] = c.getChildren();
		Button listenButton = (Button) buttons[0];
		Button connectButton = (Button) buttons[1];
		boolean isListen = listenButton.getSelection();
		boolean isConnect = connectButton.getSelection();
		
		// Before initialize() loads the editor, neither button may be selected, so the stored mode
		// decides.
		if (!isListen && !isConnect) {
			String s = getPreferenceStore().getString(C_MODE);
			isListen = C_LISTEN.equals(s);
		}
		// The host is only used in Connect mode, so Listen disables it.
		communicationHost.setEnabled(!isListen , communicationTabComposite);
	}
	
	/**
	 * If "enabled" is true, enable all composites.  Otherwise disable them.
	 * @param enabled enable the editors if true, disable them if false
	 * @param useStoredValues take the feature settings from the store rather than from the editors
	 */
	private void enableAll(boolean enabled, boolean useStoredValues) {
		
		Collection s = editors.entrySet();
		Iterator iter = s.iterator();
		
		while (iter.hasNext()) {
			Map.Entry next = (Map.Entry) iter.next();
			Composite c = (Composite) next.getKey();
			Collection e = (Collection) next.getValue();
			Iterator iter2 = e.iterator();
			while (iter2.hasNext()) {
				FieldEditor f = (FieldEditor) iter2.next();
				f.setEnabled(enabled, c);
			}
		}
		
		communicationCurrentStatus.setEnabled(enabled);
		communicationCurrentStatusLabel.setEnabled(enabled);
		
		// Now that all have been enabled, take care of the more special entries.
		// We don't do this if we're disabling all, because they will be
		// disabled anyway.
		if (enabled) {
			// Runs after the blanket enable, so the host field and the Browser option end up
			// disabled again when their conditions say so.
			initializeCommunicationTab();
			initializeFeaturesTab(useStoredValues);
		}
	 }
}
