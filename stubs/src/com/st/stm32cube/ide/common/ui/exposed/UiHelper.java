/* Stand-in for the host IDE's UI helper. */
package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.net.MalformedURLException;
import java.net.URI;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * UI helper (stand-in)
 */
public class UiHelper {

	/** Opens the URL in the system's browser */
	public static void openExternalBrowser(String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(URI.create(url).toURL());
		} catch (PartInitException | MalformedURLException e) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.PLUGIN_ID, e);
		}
	}
}
