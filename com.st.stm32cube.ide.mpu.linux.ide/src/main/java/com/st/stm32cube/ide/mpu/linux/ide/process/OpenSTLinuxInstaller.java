/*
 * Guides the user through setting up OpenSTLinux for one project, as a series of dialogs followed
 * by a p2 install. install screens out projects without the rich-OS nature and hosts that are not
 * Linux. It then warns when the distribution is not Ubuntu and shows the PC prerequisites prompt;
 * toggle values stored in the plugin preference store can suppress both. Finally it checks the SDK
 * location and the registered source infos for the project's version, and sends the user either to
 * p2Install (download) or to useLocal (existing location). Dialogs whose answer is needed run
 * through syncExec; notices run through asyncExec. A p2 query that finds no units ends in
 * displayConnectionIssue.
 */
package com.st.stm32cube.ide.mpu.linux.ide.process;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.common.ui.exposed.UiHelper;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mpu.linux.ide.MPUIdePlugin;
import com.st.stm32cube.ide.mpu.linux.ide.core.IdeExtensionDescriptor;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sources.core.ISourceInfo;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sources.core.SourceInfoRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Utility class to setup an OpenSTLinux installation
 *
 */
public class OpenSTLinuxInstaller {

	/**
	 * Trigger OpenSTLinux installation (sources and SDK)
	 * 
	 * @param project concerned project
	 * @param monitor progress monitor
	 * @return <tt>false</tt> if the platform is not Linux or the user stopped the setup, <tt>true</tt> otherwise
	 */
	public static boolean install(IProject project, IProgressMonitor monitor) {
		try {
			// Projects without this nature are left alone and reported as success (true), not as a
			// stop.
			if (!ProjectUtilities.hasProjectNature(project, "com.st.stm32cube.ide.mcu.MCURichOSCapableProjectNature")) { //$NON-NLS-1$
				return true;
			}
			
			// On a non-Linux OS the error is posted asynchronously and false is returned without
			// waiting for the user.
			if (!Platform.getOS().equals(Platform.OS_LINUX)) {
				Runnable run = () -> MessageDialog.openError(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Setup error", //$NON-NLS-1$
						"This operation is only supported on Linux !"); //$NON-NLS-1$
				Display.getDefault().asyncExec(run);
				return false;
			}

			// The store holds the "do not show again" state under OSTL_NOT_UBUNTU_KEY and
			// OSTL_PC_PREREQ_KEY.
			IPreferenceStore prefStore = MPUIdePlugin.getDefault().getPreferenceStore();

			/* check Linux distro is Ubuntu (with Ignore option) */
			String reason = null;
			// reason stays null only when the file exists and holds the exact Ubuntu line; any
			// non-null reason leads to the warning below.
			File lsbRel = new File("/etc/lsb-release"); //$NON-NLS-1$
			try {
				if (!lsbRel.exists()) {
					reason = lsbRel.getAbsolutePath() + " does not exist."; //$NON-NLS-1$
				} else {
					// The match is on the whole line, so "DISTRIB_ID=ubuntu" or the same text with
					// a trailing space does not count as Ubuntu.
					if (!Files.readAllLines(lsbRel.toPath()).stream()
							.anyMatch(line -> line.equals("DISTRIB_ID=Ubuntu"))) { //$NON-NLS-1$
						reason = lsbRel.getAbsolutePath() + " does not refer to Ubuntu distro."; //$NON-NLS-1$
					}
				}
			} catch (IOException | SecurityException e) {
				// Only access denial becomes a reason; other read errors are just logged and leave
				// reason null, so the check passes without a dialog.
				if (e instanceof AccessDeniedException) {
					reason = lsbRel.getAbsolutePath() + " can't be read by STM32CubeIDE."; //$NON-NLS-1$
				} else {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.linux.ide", e); //$NON-NLS-1$
				}
			}

			// The warning is skipped only when the stored toggle value equals ALWAYS; a missing
			// key or any other stored value shows it again.
			if (reason != null && (!prefStore.contains(OpenSTLinuxContants.OSTL_NOT_UBUNTU_KEY)
					|| !prefStore.getString(OpenSTLinuxContants.OSTL_NOT_UBUNTU_KEY).equals(MessageDialogWithToggle.ALWAYS))) {
				MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.linux.ide", "Ubuntu check failed, reason is: " + reason); //$NON-NLS-1$ //$NON-NLS-2$
				AtomicInteger choice = new AtomicInteger();
				Runnable run = () -> {
					// Insertion order sets the button order, so Yes comes before No.
					LinkedHashMap<String, Integer> buttonLabelToId = new LinkedHashMap<>();
					buttonLabelToId.put(IDialogConstants.YES_LABEL, IDialogConstants.YES_ID);
					buttonLabelToId.put(IDialogConstants.NO_LABEL, IDialogConstants.NO_ID);

					MessageDialogWithToggle dialog = MessageDialogWithToggle.open(MessageDialog.WARNING,
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Linux distribution check..", //$NON-NLS-1$
							"The recommended Linux distribution for OpenSTLinux development is Ubuntu.\n\nContinue anyway ?", //$NON-NLS-1$
							"Do not show this dialog again", false, prefStore, OpenSTLinuxContants.OSTL_NOT_UBUNTU_KEY, //$NON-NLS-1$
							SWT.SHEET, buttonLabelToId);
					// The return code is the id of the pressed button, taken from the map above.
					choice.set(dialog.getReturnCode());
				};
				Display.getDefault().syncExec(run);
				// Only an explicit No stops the setup with false; any other return code lets it go
				// on.
				if (choice.get() == IDialogConstants.NO_ID) {
					return false;
				}
			}

			/* Prerequisite */
			if (!prefStore.contains(OpenSTLinuxContants.OSTL_PC_PREREQ_KEY)
					|| !prefStore.getString(OpenSTLinuxContants.OSTL_PC_PREREQ_KEY).equals(MessageDialogWithToggle.ALWAYS)) {
				// This prompt is informational: its answer never stops the setup, it only decides
				// whether the page is opened.
				Runnable run = () -> {
					String wikiURL = "https://wiki.st.com/stm32mpu/wiki/PC_prerequisites"; //$NON-NLS-1$
					LinkedHashMap<String, Integer> buttonLabelToId = new LinkedHashMap<>();
					// The No button comes first and offers to open the prerequisites page right
					// away.
					buttonLabelToId.put(IDialogConstants.NO_LABEL + ", open it now", IDialogConstants.NO_ID); //$NON-NLS-1$
					buttonLabelToId.put(IDialogConstants.YES_LABEL, IDialogConstants.YES_ID);

					MessageDialogWithToggle dialog = MessageDialogWithToggle.open(MessageDialog.QUESTION,
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "PC Prerequisites...", //$NON-NLS-1$
							"OpenSTLinux development requires specifics packages on host workstation.\nSee " + wikiURL //$NON-NLS-1$
							+ "\n\n" + "Did you already read the PC prerequisites Wiki page?", "Do not show this dialog again", //$NON-NLS-1$ //$NON-NLS-2$
							false, prefStore, OpenSTLinuxContants.OSTL_PC_PREREQ_KEY, SWT.SHEET, buttonLabelToId);
					// Choosing No opens the prerequisites page in the external browser while still
					// on the UI thread.
					if (dialog.getReturnCode() == IDialogConstants.NO_ID) {
						UiHelper.openExternalBrowser(wikiURL);
					}
				};
				Display.getDefault().syncExec(run);
			}
			
			/* check for Linux SDK variable and plugin */
			String version = IdeExtensionDescriptor.getDeviceTreeManifestVersion(project);

			String path = MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(version);

			// The version counts as installed only when it has both a non-empty SDK path and at
			// least one registered source info.
			List<ISourceInfo> sourceInfo = SourceInfoRegistry.getInstance().getSourceInfos(version);
			MCULoggerPlugin.debugLog("com.st.stm32cube.ide.mpu.linux.ide", MPUIdePlugin.getDefault().isDebugging(), null, //$NON-NLS-1$
					String.format("MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(%s): %s\n", version, path)); //$NON-NLS-1$
			// For example, a configured SDK path with no registered source infos still leads to
			// the download/existing choice.
			if (path == null || path.isEmpty() || sourceInfo.isEmpty()) {
				AtomicReference<Boolean> answer = new AtomicReference<>();
				Runnable run = () -> {
					// Index 0 is "Download" and leads to p2Install; "Use existing" or dismissing
					// the dialog leads to useLocal.
					answer.set(MessageDialog.open(MessageDialog.QUESTION,
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"OpenSTLinux version " + version, //$NON-NLS-1$
							"Unable to locate OpenSTLinux version '" + version //$NON-NLS-1$
									+ "', do you want to download it now or point to an existing location?", SWT.NONE, //$NON-NLS-1$
							"Download", "Use existing") == 0);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				};
				Display.getDefault().syncExec(run);
				if (answer.get()) {
					p2Install(version, monitor);
				} else {
					useLocal(version, monitor);
				}
			} else {
				// Everything needed is present, so only an asynchronous notice is posted.
				Runnable run = () -> MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Setup complete", String.format("The OpenSTLinux version '%s' is already installed.", version)); //$NON-NLS-1$ //$NON-NLS-2$
				Display.getDefault().asyncExec(run);
			}
		} catch (CoreException | OperationCanceledException | IllegalArgumentException | InterruptedException
				| URISyntaxException | IOException e) {
			// Failures are logged with the project name, and the method still returns true.
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.linux.ide", e, //$NON-NLS-1$
					"Failed to install needed OpenSTLinux features for project " + project.getName()); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * Installs the sources units for the version if none are present, then lets the user point at
	 * an existing SDK through the preference page when no location is set, checking again once the
	 * page closes.
	 */
	private static void useLocal(String version, IProgressMonitor monitor) throws ProvisionException {
		Set<IInstallableUnit> units = new HashSet<>();
		Properties props = new Properties();
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX, OpenSTLinuxContants.P2_PROP_OPENSTLINUX_VAL);
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX_TYPE, OpenSTLinuxContants.P2_PROP_OPENSTLINUX_TYPE_SOURCES_VAL);
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX_VERSION, version);
		// Units are fetched only when no matching unit is installed; an empty result is reported
		// as a connection problem.
		if (!P2Utils.isIUInstalled(props, monitor)) {
			units.addAll(P2Utils.getInstallableUnits(props, monitor));
			if (!units.isEmpty()) {
				// The install status is logged but not checked; the SDK check below runs either
				// way.
				IStatus status = P2Utils.install(units, true, true, monitor);
				MCULoggerPlugin.log(status);
			} else {
				displayConnectionIssue();
			}
		}
		
		String path = null;
		try {
			// A failed lookup is logged and leaves path null, which also leads to the preference
			// page.
			path = MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(version);
		} catch (OperationCanceledException | IllegalArgumentException | InterruptedException | URISyntaxException
				| IOException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.linux.ide", e); //$NON-NLS-1$
		}
		if (path == null || path.isEmpty()) {
			Runnable run = () -> {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						OpenSTLinuxContants.OPENSTLINUX_PREF_PAGE_ID,
						new String[] { OpenSTLinuxContants.OPENSTLINUX_PREF_PAGE_ID }, null);
				// open() blocks until the dialog closes, so the re-read below sees what the user
				// saved.
				dialog.open();
				try {
					String newPath = MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(version);
					if (newPath == null || newPath.isEmpty()) {
						MessageDialog.openError(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error...", //$NON-NLS-1$
								"Failed to configure local OpenSTLinux version " + version); //$NON-NLS-1$
					}
				} catch (OperationCanceledException | IllegalArgumentException | InterruptedException
						| URISyntaxException | IOException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.linux.ide", e, //$NON-NLS-1$
							"Failed to find SDK location for version " + version); //$NON-NLS-1$
				}
			};
			// Running the whole sequence synchronously on the workbench display means useLocal
			// returns only after the user has finished with the page.
			PlatformUI.getWorkbench().getDisplay().syncExec(run);
		}
	}

	/**
	 * Gathers the SDK units for the version, adds the sources units unless they are already
	 * installed, and installs them all in one p2 call.
	 */
	private static void p2Install(String version, IProgressMonitor monitor) throws ProvisionException {
		/* Retrieve IUs */
		Properties props = new Properties();
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX, OpenSTLinuxContants.P2_PROP_OPENSTLINUX_VAL);
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX_TYPE, OpenSTLinuxContants.P2_PROP_OPENSTLINUX_TYPE_SDK_VAL);
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX_VERSION, version);
		Set<IInstallableUnit> units = P2Utils.getInstallableUnits(props, monitor);
		
		/* Add IUs if not already installed  */
		props.clear();
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX_TYPE, OpenSTLinuxContants.P2_PROP_OPENSTLINUX_TYPE_SOURCES_VAL);
		props.setProperty(OpenSTLinuxContants.P2_PROP_OPENSTLINUX_VERSION, version);
		// SDK units are always requested; sources units are added only when none is installed yet.
		if (!P2Utils.isIUInstalled(props, monitor)) {
			units.addAll(P2Utils.getInstallableUnits(props, monitor));
		}
		// An empty set, meaning nothing was found for either query, is taken as a download
		// failure.
		if (units.isEmpty()) {
			displayConnectionIssue();
		} else {
			IStatus status = P2Utils.install(units, true, true, monitor);
			MCULoggerPlugin.log(status);
		}
	}
	
	/**
	 * Dialog to indicate user he probably has Internet connection issues
	 */
	private static void displayConnectionIssue() {
		// Posted asynchronously, so the caller goes on without waiting for the user to close it.
		Runnable run = () -> MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"Connection Problem...", "Unable to download OpenSTLinux plugins !" + "\n\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "Check your Network Connections settings in Preferences and try again."); //$NON-NLS-1$
		PlatformUI.getWorkbench().getDisplay().asyncExec(run);
	}
    
}
