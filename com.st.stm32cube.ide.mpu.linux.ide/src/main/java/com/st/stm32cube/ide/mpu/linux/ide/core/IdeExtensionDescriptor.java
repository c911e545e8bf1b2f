/*
 * Reports that MPU and OpenSTLinux support are available, works out which OpenSTLinux version a
 * project uses, and offers to set that version up when no SDK location is configured for it. The
 * offer runs as a user job: it asks the question on the UI thread and, if the user accepts,
 * continues on the job thread with OpenSTLinuxInstaller.install. The descriptor also names the
 * device tree editor that goes with the C perspective.
 */
package com.st.stm32cube.ide.mpu.linux.ide.core;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.mx.registry.IIdeCPerspectiveAssociationsDescriptor;
import com.st.stm32cube.ide.common.services.adapted.core.devicetree.DeviceTreeSetupRcpServiceProcess;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.ide.registry.IIdeExtensionDescriptor;
import com.st.stm32cube.ide.mpu.linux.ide.UiMessages;
import com.st.stm32cube.ide.mpu.linux.ide.process.OpenSTLinuxContants;
import com.st.stm32cube.ide.mpu.linux.ide.process.OpenSTLinuxInstaller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * IDE extension descriptor for MPU Linux support
 */
public class IdeExtensionDescriptor implements IIdeExtensionDescriptor, IIdeCPerspectiveAssociationsDescriptor {
	
	/**
	 * Single editor id handed out by getCPerspectiveAssociatedEditors.
	 */
	private static final String DTS_EDITOR_ID = "com.st.stm32cube.ide.mpu.linux.ide.editor.DTSEditor"; //$NON-NLS-1$

	/**
	 * Method to return the OpenSTLinux version to be used for a project.
	 * If a device tree manifest version is found for the project, it is returned;
	 * otherwise return a default version string.
	 * 
	 * @param project
	 *            the project to consider
	 * 
	 * @return STM32CubeIDE compliant version name
	 */
	public static String getDeviceTreeManifestVersion(IProject project) {
		// Only a null manifest version falls back to the default constant; an empty string
		// returned by the lookup is passed through unchanged.
		return Optional.ofNullable(DeviceTreeSetupRcpServiceProcess.getDeviceTreeManifestVersion(project))
				.orElse(OpenSTLinuxContants.OPENSTLINUX_DEFAULT_VERSION);
	}

	@Override
	public boolean isMpuSupportCapable() {
		return true;
	}

	@Override
	public boolean isOpenSTLinuxMpuSupportCapable() {
		return true;
	}

	@Override
	public boolean doPromoteOpenSTLinux(IProject project) {
		/* Offer OpenSTLinux setup when no SDK location is configured */
		String version = getDeviceTreeManifestVersion(project);
		try {
			// This lookup can throw; the catch below only logs, and the method still returns true
			// with no job scheduled.
			String path = MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(version);
			// Null and empty both count as "no SDK configured"; any other path means nothing is
			// offered.
			if (path == null || path.isEmpty()) {
				Job setupJob = new Job("OpenSTLinux Setup Job") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// Carries the dialog result from the UI thread back to the job thread that
						// reads it just below.
						AtomicReference<Boolean> answer = new AtomicReference<>();
						Runnable run = new Runnable() {
							@Override
							public void run() {
								// Button index 0 is "Yes", so the answer is true only for that
								// button; choosing "No" or dismissing the dialog gives false.
								answer.set(MessageDialog.open(MessageDialog.QUESTION,
										PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
										UiMessages.OpenSTLinuxInstall_Dialog_Title,
										String.format(UiMessages.OpenSTLinuxInstall_Dialog_Text, version), SWT.NONE,
										"Yes", "No (Possibly Later)")==0);	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						};
						// syncExec blocks the job thread until the dialog closes, so answer is
						// already set when it is read on the next line.
						Display.getDefault().syncExec(run);
						if (answer.get()) {
							// The installer runs on this job thread with the job's monitor, so it
							// must send its own dialogs to the display.
							OpenSTLinuxInstaller.install(project, monitor);
						}
						return Status.OK_STATUS;
					}
				};
				// Marks the job as user-initiated so the workbench shows its progress to the user.
				setupJob.setUser(true);
				setupJob.schedule();
			}
		} catch (OperationCanceledException | IllegalArgumentException | InterruptedException | URISyntaxException
				| IOException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.linux.ide", e); //$NON-NLS-1$
		}
		// True is returned in every case, whether the setup was offered, skipped or failed.
		return true;
	}

	@Override
	public Set<String> getCPerspectiveAssociatedEditors() {
		// Each call builds a new set that holds only DTS_EDITOR_ID, added by the instance
		// initializer of an anonymous HashSet subclass.
		return new HashSet<String>() {
			private static final long serialVersionUID = 1L;
		{add(DTS_EDITOR_ID);}};
	}

}
