/*
 * Builds the plugin's workbench preference page as a tab folder with Communication, Features and
 * Mappings tabs. All field editors load from and store to the plugin preference store.
 * createContents adds an enable check box and the tabs, registers every editor with the page, and
 * also files each tab's editors under its composite so enableAll can switch them as a group.
 * propertyChange keeps the host field and the browser-selection box enabled only when they make
 * sense. performApply, performCancel and performOk share the applyClicked flag and a saved copy of
 * the browser-selection preference; that copy exists because the preference is written straight to
 * the store and must be put back on cancel.
 */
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
 * FieldEditorPreferencePage registers the page as the property-change listener of each added
 * editor during initialize(), so the propertyChange override below receives their edits.
 */
public class ERICPreferencePage extends FieldEditorPreferencePage
		implements
			IWorkbenchPreferencePage,
			IPropertyChangeListener {
	public static final String PLUGIN_ID = "com.ibm.eric";

	/**
	 * Each preference key below is built from this prefix, for example P_ENABLED is
	 * "PrefPage.Enabled". The same key is also passed to ERICMessages to look up the label text.
	 */
	public static final String PREFIX = "PrefPage";
	public static final String P_ENABLED = PREFIX + ".Enabled";
	public static final String P_DESCRIPT = PREFIX + ".Description";

	//
	// Communication Tab stuff
	//
	public static final String C_PREFIX = PREFIX + ".Communication";
	/**
	 * Stores the value of the selected radio button, so it holds either C_LISTEN or C_CONNECT.
	 */
	public static final String C_MODE = C_PREFIX + ".Mode";
	public static final String C_PORT = C_PREFIX + ".Port";
	public static final String C_HOST = C_PREFIX + ".Host";
	public static final String C_STATUS = C_PREFIX + ".Status";
	public static final String C_LISTEN = C_PREFIX + ".Listen";
	public static final String C_CONNECT = C_PREFIX + ".Connect";
	/**
	 * Used only as a message key for the port editor's error text.
	 */
	public static final String C_ERROR_N = C_PREFIX + ".Error.N";
	/**
	 * Kept as a string because the port editor is a StringFieldEditor; it lies inside the 1024 to
	 * 65535 range that NumFieldEditor accepts.
	 */
	public static final String C_DEF_PORT = "21145";

	//
	// Features Tab stuff
	//
	public static final String F_PREFIX = PREFIX + ".Features";
	public static final String F_CODESYNC = F_PREFIX + ".Codesync";
	public static final String F_SELPROJ = F_PREFIX + ".SelProjects";
	public static final String F_SELOUTL = F_PREFIX + ".SelOutline";
	public static final String F_SELBROWS = F_PREFIX + ".SelBrowser";

	//
	// Mappings Tab stuff
	//
	public static final String M_PREFIX = PREFIX + ".Mappings";
	public static final String M_MAP_E = M_PREFIX + ".MapEclipse";
	public static final String M_MAP_R = M_PREFIX + ".MapRoseRT";

	//
	// Debug Tab stuff
	//
	public static final String D_PREFIX = PREFIX + ".Debug";
	/**
	 * Keys for the debug tab; each stores one of D_NONE, D_CONSOLE or D_BOTH as chosen in its
	 * radio group.
	 */
	public static final String D_E_EXCEPT = D_PREFIX + ".ShowEclipseExceptions";
	public static final String D_E_ERRORS = D_PREFIX + ".ShowEclipseErrors";
	public static final String D_E_WARN = D_PREFIX + ".ShowEclipseWarnings";
	public static final String D_E_INFO = D_PREFIX + ".ShowEclipseInfo";
	public static final String D_E_PORT = D_PREFIX + ".ShowEclipsePort";
	public static final String D_R_ERR = D_PREFIX + ".ShowRoseRTErrors";
	public static final String D_R_WARN = D_PREFIX + ".ShowRoseRTWarnings";
	public static final String D_R_INFO = D_PREFIX + ".ShowRoseRTInfo";
	public static final String D_NONE = D_PREFIX + ".None";
	public static final String D_CONSOLE = D_PREFIX + ".Console";
	public static final String D_BOTH = D_PREFIX + ".Both";

	/**
	 * Set by performApply and cleared again by performOk and performCancel. It decides whether OK
	 * detaches the page from ERICStatus and whether Cancel restores the browser-selection
	 * preference.
	 */
	boolean applyClicked;

	private BooleanFieldEditor isEnabled;
	/**
	 * Maps each tab Composite to the list of FieldEditors on it, because FieldEditor.setEnabled
	 * needs the parent composite the editor was created in.
	 */
	private Map editors;

	// Communications tab
	private Composite communicationTabComposite;
	private RadioGroupFieldEditor communicationMode;
	private NumFieldEditor communicationPort;
	private StringFieldEditor communicationHost;
	/**
	 * The status widgets are plain SWT controls, not field editors, so nothing is stored for them
	 * and enableAll switches them separately.
	 */
	private Text communicationCurrentStatus;
	private Label communicationCurrentStatusLabel;

	// Features tab
	private Composite featuresTabComposite;
	private BooleanFieldEditor featuresCodeSync;
	private BooleanFieldEditor featuresSelectProjects;
	private BooleanFieldEditor featuresSelectOutline;
	private BooleanFieldEditor featuresSelectElementsInBrowsers;
	// Original value of the 'Select corresponding elements in browsers' check box,
	// restored when the user cancels the preference dialog after having touched
	// the 'Select elements in projects window' and 'Select elements in outline view' check boxes
	private boolean featuresSelectElementsInBrowsersInitialValue;

	// Create a subclass of StringFieldEditor to only allow integers as input
	// for ints!
	public static class NumFieldEditor extends StringFieldEditor {
		/**
		 * The error message set here is what the page shows when doCheckState returns false.
		 */
		public NumFieldEditor(String name, String labelText, Composite parent) {
			super(name, labelText, parent);
			setErrorMessage(ERICMessages.getString(C_ERROR_N)); //$NON-NLS-1$
		}

		/**
		 * Accepts only whole numbers from 1024 to 65535. Text that does not parse becomes 0 and is
		 * rejected. For example, "21145" passes, while "80" and "abc" both fail and keep the page
		 * invalid.
		 */
		protected boolean doCheckState() {
			int inputNum;
			try {
				inputNum = Integer.parseInt(getStringValue());
			} catch (Exception exc) {
				inputNum = 0;
			}
			if (inputNum < 1024 || 65535 < inputNum) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Constructor
	 */
	public ERICPreferencePage() {
		// GRID lays each editor out in its own grid row.
		super(GRID);
		setPreferenceStore(ERICPlugin.getDefault().getPreferenceStore());
		setDescription(ERICMessages.getString(P_DESCRIPT));

		// Defaults must exist before initialize() loads the editors, otherwise unset booleans
		// would read as false. Host and mapping keys get no default and so read as the empty
		// string.
		this.initializeDefaults();
		applyClicked = false;
		this.editors = new HashMap();
	}

	private void initializeDefaults() {
		// getPreferenceStore() is the ERICPlugin preference store
		IPreferenceStore store = getPreferenceStore();
		store.setDefault(P_ENABLED, true);
		store.setDefault(C_MODE, C_LISTEN);
		store.setDefault(C_PORT, C_DEF_PORT);
		store.setDefault(F_CODESYNC, true);
		store.setDefault(F_SELPROJ, true);
		store.setDefault(F_SELOUTL, true);
		store.setDefault(F_SELBROWS, true);
	}

	/**
	 * Only works after createContents has built the Communication tab, because the status text
	 * widget is created there.
	 */
	public void setStatus(String status) {
		communicationCurrentStatus.setText(status);
	}

	private Control createCommunicationTab(Composite parent) {
		ArrayList listEditors = new ArrayList();

		// Build the tab
		communicationTabComposite = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.numColumns = 1;
		communicationTabComposite.setLayout(l);

		String modes[][] = {
				{ERICMessages.getString(C_LISTEN), C_LISTEN},
				{ERICMessages.getString(C_CONNECT), C_CONNECT}};
		// One column puts the radios in a vertical list. Listen is child 0 and Connect is child 1,
		// an order that initializeCommunicationTab and performOk rely on when indexing the radio
		// box children.
		this.communicationMode = new RadioGroupFieldEditor(C_MODE,
				ERICMessages.getString(C_MODE), 1, modes,
				communicationTabComposite);
		addField(this.communicationMode);
		listEditors.add(communicationMode);

		this.communicationPort = new NumFieldEditor(C_PORT,
				ERICMessages.getString(C_PORT), communicationTabComposite);
		// Limits typed input to six characters; the range itself is checked in
		// NumFieldEditor.doCheckState.
		this.communicationPort.setTextLimit(6);
		addField(this.communicationPort);
		listEditors.add(communicationPort);

		this.communicationHost = new StringFieldEditor(C_HOST,
				ERICMessages.getString(C_HOST), communicationTabComposite);
		addField(this.communicationHost);
		listEditors.add(communicationHost);

		// Current Status
		communicationCurrentStatusLabel = new Label(
				communicationTabComposite, SWT.H_SCROLL);
		communicationCurrentStatusLabel
				.setText(ERICMessages.getString(C_STATUS));

		communicationCurrentStatus = new Text(communicationTabComposite,
				SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		communicationCurrentStatus.setLayoutData(gd);
		// Records this tab's editors so enableAll can enable or disable them with the right
		// parent.
		editors.put(communicationTabComposite, listEditors);
		return communicationTabComposite;
	}

	private Control createFeaturesTab(Composite parent) {
		ArrayList listEditors = new ArrayList();
		// Build the tab
		featuresTabComposite = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.numColumns = 1;
		featuresTabComposite.setLayout(l);

		// Code synchronization
		this.featuresCodeSync = new BooleanFieldEditor(F_CODESYNC, ERICMessages
				.getString(F_CODESYNC), featuresTabComposite);
		addField(this.featuresCodeSync);
		listEditors.add(featuresCodeSync);

		// Select in project/hierarchy view
		this.featuresSelectProjects = new BooleanFieldEditor(F_SELPROJ,
				ERICMessages.getString(F_SELPROJ), featuresTabComposite);
		addField(this.featuresSelectProjects);
		listEditors.add(featuresSelectProjects);

		// Select in outline view
		this.featuresSelectOutline = new BooleanFieldEditor(F_SELOUTL,
				ERICMessages.getString(F_SELOUTL), featuresTabComposite);
		addField(this.featuresSelectOutline);
		listEditors.add(featuresSelectOutline);

		// Select corresponding element in browsers
		this.featuresSelectElementsInBrowsers = new BooleanFieldEditor(
				F_SELBROWS, ERICMessages.getString(F_SELBROWS),
				featuresTabComposite);
		addField(this.featuresSelectElementsInBrowsers);
		listEditors.add(featuresSelectElementsInBrowsers);

		// Save the initial value so that it can be restored when the
		// dialog is cancelled
		featuresSelectElementsInBrowsersInitialValue = getPreferenceStore()
				.getBoolean(F_SELBROWS);
		editors.put(featuresTabComposite, listEditors);
		return featuresTabComposite;
	}

	/**
	 * Mapping editors have no enablement rules beyond enableAll, so the composite is not kept in a
	 * field.
	 */
	private Control createMappingTab(Composite parent) {
		ArrayList listEditors = new ArrayList();

		// Build the tab
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.numColumns = 1;
		composite.setLayout(l);

		StringFieldEditor mapEclipse = new StringFieldEditor(M_MAP_E,
				ERICMessages.getString(M_MAP_E), composite);
		addField(mapEclipse);
		listEditors.add(mapEclipse);

		StringFieldEditor mapRoseRT = new StringFieldEditor(M_MAP_R,
				ERICMessages.getString(M_MAP_R), composite);
		addField(mapRoseRT);
		listEditors.add(mapRoseRT);
		editors.put(composite, listEditors);
		return composite;
	}

	/**
	 * Editors here are added to the page but not to the editors map, so enableAll leaves them
	 * untouched. Each radio group lays its three choices out in three columns.
	 */
	private Control createDebugTab(Composite parent) {
		// Build the tab
		Group composite = new Group(parent, SWT.NONE);
		GridLayout l = new GridLayout();
		l.numColumns = 1;
		composite.setLayout(l);

		composite
				.setText("*** NOTE: THIS TAB WILL NOT BE VISIBLE IN THE SHIPPING VERSION! ***");

		String buttons[][] = {
				{"None", D_NONE}, {"Console", D_CONSOLE},
				{"Console and Dialog", D_BOTH}};

		RadioGroupFieldEditor debugopts = null;

		debugopts = new RadioGroupFieldEditor(D_E_EXCEPT,
				"Show Eclipse exceptions:", 3, buttons, composite);
		addField(debugopts);

		debugopts = new RadioGroupFieldEditor(D_E_ERRORS,
				"Show Eclipse errors:", 3, buttons, composite);
		addField(debugopts);

		debugopts = new RadioGroupFieldEditor(D_E_WARN,
				"Show Eclipse warnings:", 3, buttons, composite);
		addField(debugopts);

		debugopts = new RadioGroupFieldEditor(D_E_INFO, "Show Eclipse info:",
				3, buttons, composite);
		addField(debugopts);

		debugopts = new RadioGroupFieldEditor(D_E_PORT,
				"Show Eclipse port traffic:", 3, buttons, composite);
		addField(debugopts);
		return composite;
	}

	/*
	 * (non-Javadoc) Method declared on PreferencePage
	 */
	protected Control createContents(Composite parent) {
		// Created directly on the parent and kept out of the editors map, so enableAll never
		// disables it and the user can always switch the plugin back on.
		this.isEnabled = new BooleanFieldEditor(P_ENABLED, ERICMessages
				.getString(P_ENABLED), parent);
		addField(isEnabled);

		TabFolder tabs = new TabFolder(parent, SWT.NONE);
		tabs.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Communications
		TabItem tab1 = new TabItem(tabs, SWT.NONE);
		tab1.setText(ERICMessages.getString(C_PREFIX));
		tab1.setControl(createCommunicationTab(tabs));

		// Features
		TabItem tab2 = new TabItem(tabs, SWT.NONE);
		tab2.setText(ERICMessages.getString(F_PREFIX));
		tab2.setControl(createFeaturesTab(tabs));

		// Mappings
		TabItem tab3 = new TabItem(tabs, SWT.NONE);
		tab3.setText(ERICMessages.getString(M_PREFIX));
		tab3.setControl(createMappingTab(tabs));

		Dialog.applyDialogFont(tabs);

		// Must run after every addField call: it loads each editor from the store and hooks the
		// page up as their listener. checkState then sets the page's valid flag, for example
		// marking it invalid if the stored port is out of range.
		initialize();
		checkState();

		// Update the field state!
		boolean bIsEnabled = getPreferenceStore().getBoolean(P_ENABLED);
		enableAll(bIsEnabled, true);

		return tabs;
	}

	// When cancel button is clicked, restore the settings not applied yet.
	public boolean performCancel() {
		// Don't update the status line!
		ERICStatus.setPrefPage(null);
		// If the user has cancelled the dialog, restore the initial value
		// of the 'Select corresponding elements in browsers' check box.
		if (!applyClicked) {
			// The browser-selection preference may have been forced to false in the store by
			// initializeFeaturesTab before any Apply or OK, so Cancel writes the saved value back.
			getPreferenceStore().setValue(F_SELBROWS,
					featuresSelectElementsInBrowsersInitialValue);
		}
		applyClicked = false;
		return super.performCancel();
	}

	protected void performApply() {
		// PreferencePage.performApply calls performOk. Setting the flag first keeps the page
		// attached to ERICStatus during that call, and performOk clears the flag again afterwards.
		applyClicked = true;
		super.performApply();
		// When the user has clicked the 'Apply' button, save current value
		// of the 'Select corresponding elements in browsers' check box in case user
		// cancels the dialog later on...
		featuresSelectElementsInBrowsersInitialValue = getPreferenceStore()
				.getBoolean(F_SELBROWS);
	}

	public boolean performOk() {
		// Extra setting: change empty hostname to 127.0.0.1 only when
		// C_CONNECT is checked
		Control[] radios = communicationMode.getRadioBoxControl(
				communicationTabComposite).getChildren();
		Button connectbutton = (Button) radios[1];
		if (connectbutton.getSelection() == true
				&& communicationHost.getStringValue().equals("")) {
			communicationHost.setStringValue("127.0.0.1");
		}
		boolean bIsOk = super.performOk();
		// Runs after the editors have written their values, so settingsAction sees the new
		// settings.
		ERICPlugin.getDefault().settingsAction(getPreferenceStore());

		if (!applyClicked) {
			ERICStatus.setPrefPage(null);
		}
		applyClicked = false;

		// If the plugin was just disabled, update the status line!
		IPreferenceStore ps = ERICPlugin.getDefault().getPreferenceStore();
		if (!ps.getBoolean(P_ENABLED)) {
			ERICStatus.setStatusDisabled();
		}
		return bIsOk;
	}

	/**
	 * Required by FieldEditorPreferencePage; left empty because the editors need per-tab parents.
	 */
	public void createFieldEditors() {
	// We ignore this since we have multiple tabs; the editors are created in
	// createContents().
	}

	/**
	 * The workbench calls this before createContents, so both initialize methods find their
	 * composites null and return at once; their real work happens later through enableAll.
	 */
	public void init(IWorkbench workbench) {
		ERICStatus.setPrefPage(this);
		initializeCommunicationTab();
		initializeFeaturesTab(true);
	}

	/**
	 * Listens to property change events from field editors.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();

		// A mode change re-evaluates whether the host field is usable.
		if (source instanceof RadioGroupFieldEditor
				&& source == this.communicationMode) {
			initializeCommunicationTab();
		}

		// Either selection box changing re-evaluates the browser box using the current, unsaved
		// check states.
		if (source == this.featuresSelectProjects
				|| source == this.featuresSelectOutline) {
			initializeFeaturesTab(false);
		}

		if (source == this.isEnabled) {
			// Enabling or disabling the plugin switches every tab's editors at once.
			enableAll(this.isEnabled.getBooleanValue(), false);
		}

		// Recomputes page validity after every editor change, so OK and Apply follow the port
		// check.
		checkState();
	}

	/**
	 * With init true the rule reads the stored values, otherwise the live check boxes. If both
	 * project and outline selection are off, the browser box is disabled and the store is set to
	 * false immediately, then reloaded so it shows unchecked. Example: unchecking Projects while
	 * Outline is already off forces the browser preference to false at once.
	 */
	private void initializeFeaturesTab(boolean init) {
		// Only do if on this tab.
		if (featuresTabComposite == null) {
			return;
		}
		boolean selMeaningful;
		if (init) {
			selMeaningful = getPreferenceStore().getBoolean(F_SELPROJ)
					|| getPreferenceStore().getBoolean(F_SELOUTL);
		} else {
			selMeaningful = this.featuresSelectProjects.getBooleanValue()
					|| this.featuresSelectOutline.getBooleanValue();
		}

		this.featuresSelectElementsInBrowsers.setEnabled(selMeaningful,
				featuresTabComposite);
		// Force it to not show a check
		if (selMeaningful == false) {
			getPreferenceStore().setValue(F_SELBROWS, false);
			this.featuresSelectElementsInBrowsers.load();
		}
	}

	/**
	 * The host field is enabled only in Connect mode. If neither radio reports a selection, the
	 * stored mode decides.
	 */
	private void initializeCommunicationTab() {
		// Only do if on this tab.
		if (communicationTabComposite == null) {
			return;
		}

		// Enable fields for the tab.
		Control[] radios = communicationMode.getRadioBoxControl(
				communicationTabComposite).getChildren();
		Control listenbutton = radios[0];
		Control connectbutton = radios[1];

		boolean bListenMode = ((Button) listenbutton).getSelection();
		boolean bConnectMode = ((Button) connectbutton).getSelection();

		// Both buttons can be unselected when the radios have not yet been loaded or updated, so
		// the stored mode is used as the fallback.
		if (!bListenMode && !bConnectMode) {
			// Set the default by user preferences.
			bListenMode = C_LISTEN.equals(getPreferenceStore().getString(C_MODE));
		}
		communicationHost.setEnabled(!bListenMode, communicationTabComposite);
	}

	/**
	 * Disabling turns every mapped editor and both status controls off. Enabling turns them all on
	 * and then reapplies the host and browser-box rules, so those two fields do not stay enabled
	 * when their own rules say otherwise.
	 */
	private void enableAll(boolean bEnable, boolean init) {
		for (Iterator it = editors.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Composite comp = (Composite) entry.getKey();
			Collection c = (Collection) entry.getValue();
			for (Iterator itt = c.iterator(); itt.hasNext();) {
				FieldEditor field = (FieldEditor) itt.next();
				field.setEnabled(bEnable, comp);
			}
		}
		// The status text is not a field editor, so it is switched here directly.
		this.communicationCurrentStatus.setEnabled(bEnable);
		this.communicationCurrentStatusLabel.setEnabled(bEnable);

		if (bEnable) {
			initializeCommunicationTab();
			initializeFeaturesTab(init);
		}
	}
}
