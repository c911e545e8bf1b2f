package com.st.stm32cube.ide.mpu.linux.ide;

import org.eclipse.osgi.util.NLS;

/**
 * Messages shown by the MPU Linux IDE plug-in
 */
public class UiMessages extends NLS {
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mpu.linux.ide.messages"; //$NON-NLS-1$

	/** Title of the OpenSTLinux setup question */
	public static String OpenSTLinuxInstall_Dialog_Title;
	/** Text of the OpenSTLinux setup question, %s being the OpenSTLinux version */
	public static String OpenSTLinuxInstall_Dialog_Text;

	static {
		NLS.initializeMessages(BUNDLE_NAME, UiMessages.class);
	}

	private UiMessages() {
	}
}
