/* Stand-in for the host IDE's OpenSTLinux preferences page: the SDK location of a version. */
package com.st.stm32cube.ide.mcu.externaltools;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * OpenSTLinux preferences page: an OpenSTLinux version and its SDK location
 */
public class OpenSTLinuxPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String LOCATION = "location"; //$NON-NLS-1$

	/** Creates the page */
	public OpenSTLinuxPreferencePage() {
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(MCUExternalToolsPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(VERSION, "OpenSTLinux version:", getFieldEditorParent())); //$NON-NLS-1$
		addField(new DirectoryFieldEditor(LOCATION, "SDK location:", getFieldEditorParent())); //$NON-NLS-1$
	}

	@Override
	public boolean performOk() {
		boolean ok = super.performOk();
		IPreferenceStore store = getPreferenceStore();
		store.setValue(MCUExternalToolsPlugin.SDK_LOCATION_KEY + store.getString(VERSION), store.getString(LOCATION));
		return ok;
	}
}
