package com.st.stm32cube.ide.mpu.linux.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.st.stm32cube.ide.common.services.adapted.core.devicetree.DeviceTreeSetupRcpServiceProcess;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mpu.linux.ide.core.IdeExtensionDescriptor;
import com.st.stm32cube.ide.mpu.linux.ide.process.OpenSTLinuxContants;
import com.st.stm32cube.ide.mpu.linux.ide.process.OpenSTLinuxInstaller;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sources.core.SourceInfoRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's jobs in the running workbench with the host IDE stand-in, dialogs answered as a user would
 */
public class OpenSTLinuxSetupTest {

	private static final String DEFAULT = OpenSTLinuxContants.OPENSTLINUX_DEFAULT_VERSION;
	private static final IWorkspace WORKSPACE = ResourcesPlugin.getWorkspace();

	private final IPreferenceStore prefs = MPUIdePlugin.getDefault().getPreferenceStore();

	@BeforeEach
	void setUp() throws Exception {
		// Waits until no job of the earlyStartup family is waiting or running before the test
		// touches the workspace.
		Job.getJobManager().join("earlyStartup", null); //$NON-NLS-1$
		// ALWAYS counts as an answer already remembered for the non-Ubuntu and PC prerequisite
		// questions, so tests that keep these keys see neither question; the distribution test
		// resets them to default to get both.
		prefs.setValue(OpenSTLinuxContants.OSTL_NOT_UBUNTU_KEY, MessageDialogWithToggle.ALWAYS);
		prefs.setValue(OpenSTLinuxContants.OSTL_PC_PREREQ_KEY, MessageDialogWithToggle.ALWAYS);
	}

	@AfterEach
	void tearDown() throws Exception {
		// Removing every project, together with its project-scope version setting, lets the next
		// test create projects named p or q again.
		for (IProject project : WORKSPACE.getRoot().getProjects()) {
			project.delete(true, null);
		}
		InstanceScope.INSTANCE.getNode(MCUExternalToolsPlugin.PLUGIN_ID).removeNode();
	}

	@Test
	void versionComesFromTheProjectElseDefault() throws Exception {
		assertEquals("v1", IdeExtensionDescriptor.getDeviceTreeManifestVersion(project("p", "v1", false))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(DEFAULT, IdeExtensionDescriptor.getDeviceTreeManifestVersion(project("q", null, false))); //$NON-NLS-1$
	}

	@Test
	void dtsEditorStaysInCPerspective() {
		assertEquals(Set.of("com.st.stm32cube.ide.mpu.linux.ide.editor.DTSEditor"), //$NON-NLS-1$
				new IdeExtensionDescriptor().getCPerspectiveAssociatedEditors());
	}

	@Test
	void newRichOsProjectIsOfferedSetupUnlessSdkKnown() throws Exception {
		CompletableFuture<String> question = answer(UiMessages.OpenSTLinuxInstall_Dialog_Title, "No (Possibly Later)", false); //$NON-NLS-1$
		project("p", "v-new", true); //$NON-NLS-1$ //$NON-NLS-2$
		Job setup = setupJob();
		assertTrue(question.get(30, TimeUnit.SECONDS).contains("v-new")); //$NON-NLS-1$
		// join returns true only if the setup job ended within 30 seconds.
		assertTrue(setup.join(30000, null));
		assertTrue(MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation("v-new").isEmpty()); //$NON-NLS-1$

		// With an SDK location already stored for v-sdk, announcing a project of that version
		// schedules no setup job.
		MCUExternalToolsPlugin.getDefault().getPreferenceStore().setValue(MCUExternalToolsPlugin.SDK_LOCATION_KEY + "v-sdk", "/sdk"); //$NON-NLS-1$ //$NON-NLS-2$
		project("q", "v-sdk", true); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(setupJob());
	}

	@Test
	void projectWithoutRichOsNatureIsLeftAlone() throws Exception {
		IProject plain = WORKSPACE.getRoot().getProject("plain"); //$NON-NLS-1$
		plain.create(null);
		plain.open(null);
		// A project without the rich-OS nature makes install return true, with no dialog to
		// answer.
		assertTrue(OpenSTLinuxInstaller.install(plain, null));
	}

	@Test
	void distroAndPrerequisiteQuestionsThenNothingToDownload() throws Exception {
		File lsb = new File("/etc/lsb-release"); //$NON-NLS-1$
		// Skipped on a host whose /etc/lsb-release says Ubuntu, because the test needs the
		// distribution question to appear.
		assumeFalse(lsb.exists() && Files.readAllLines(lsb.toPath()).contains("DISTRIB_ID=Ubuntu")); //$NON-NLS-1$
		// Back to default, so neither answer is remembered and both questions show.
		prefs.setToDefault(OpenSTLinuxContants.OSTL_NOT_UBUNTU_KEY);
		prefs.setToDefault(OpenSTLinuxContants.OSTL_PC_PREREQ_KEY);
		IProject project = project("p", "v-none", false); //$NON-NLS-1$ //$NON-NLS-2$
		// Answering No without ticking the toggle makes install return false.
		answer("Linux distribution check..", "No", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(OpenSTLinuxInstaller.install(project, null));

		// Ticking each toggle stores ALWAYS, which is checked at the end; these answers are
		// registered together, and each one waits for its own title.
		answer("Linux distribution check..", "Yes", true); //$NON-NLS-1$ //$NON-NLS-2$
		answer("PC Prerequisites...", "Yes", true); //$NON-NLS-1$ //$NON-NLS-2$
		// Nothing is found to download for v-none, so the connection problem message shows and
		// install still returns true.
		answer("OpenSTLinux version v-none", "Download", false); //$NON-NLS-1$ //$NON-NLS-2$
		CompletableFuture<String> offline = answer("Connection Problem...", "OK", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(OpenSTLinuxInstaller.install(project, null));
		assertTrue(offline.get(30, TimeUnit.SECONDS).contains("Unable to download OpenSTLinux plugins")); //$NON-NLS-1$
		assertEquals(MessageDialogWithToggle.ALWAYS, prefs.getString(OpenSTLinuxContants.OSTL_NOT_UBUNTU_KEY));
		assertEquals(MessageDialogWithToggle.ALWAYS, prefs.getString(OpenSTLinuxContants.OSTL_PC_PREREQ_KEY));
	}

	@Test
	void downloadInstallsSdkAndSourcesThenSetupIsComplete() throws Exception {
		IProject project = project("p", null, false); //$NON-NLS-1$
		answer("OpenSTLinux version " + DEFAULT, "Download", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(OpenSTLinuxInstaller.install(project, null));
		assertTrue(new File(MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(DEFAULT)).isDirectory());
		assertEquals(1, SourceInfoRegistry.getInstance().getSourceInfos(DEFAULT).size());

		// A second install finds the SDK and the sources already present and only reports
		// completion, naming the version.
		CompletableFuture<String> complete = answer("Setup complete", "OK", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(OpenSTLinuxInstaller.install(project, null));
		assertTrue(complete.get(30, TimeUnit.SECONDS).contains(DEFAULT));
	}

	@Test
	void useExistingInstallsSourcesAndAsksSdkLocation() throws Exception {
		IProject project = project("p", null, false); //$NON-NLS-1$
		// Use existing installs the sources and then opens the filtered preferences. Cancel leaves
		// no SDK location, so an error names the version, while the installed sources stay.
		answer("OpenSTLinux version " + DEFAULT, "Use existing", false); //$NON-NLS-1$ //$NON-NLS-2$
		answer("Preferences (Filtered)", "Cancel", false); //$NON-NLS-1$ //$NON-NLS-2$
		CompletableFuture<String> error = answer("Error...", "OK", false); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(OpenSTLinuxInstaller.install(project, null));
		assertTrue(error.get(30, TimeUnit.SECONDS).contains("Failed to configure local OpenSTLinux version " + DEFAULT)); //$NON-NLS-1$
		assertEquals(1, SourceInfoRegistry.getInstance().getSourceInfos(DEFAULT).size());

		String sdk = Files.createTempDirectory("sdk").toString(); //$NON-NLS-1$
		answer("OpenSTLinux version " + DEFAULT, "Use existing", false); //$NON-NLS-1$ //$NON-NLS-2$
		answer("Preferences (Filtered)", "Apply and Close", false, DEFAULT, sdk); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(OpenSTLinuxInstaller.install(project, null));
		assertEquals(sdk, MCUExternalToolsPlugin.getOpenSTLinuxSDKLocation(DEFAULT));
	}

	/** A rich-OS project; announced: it has the nature when it comes into the workspace, so the host offers setup */
	private static IProject project(String name, String version, boolean announced) throws CoreException {
		IProject project = WORKSPACE.getRoot().getProject(name);
		IProjectDescription description = WORKSPACE.newProjectDescription(name);
		description.setNatureIds(new String[] { "com.st.stm32cube.ide.mcu.MCURichOSCapableProjectNature" }); //$NON-NLS-1$
		// Creation, opening and the version setting run as one workspace operation, so the
		// listener gets a single change event in which the version is already set.
		WORKSPACE.run(m -> {
			project.create(announced ? description : null, null);
			project.open(null);
			if (version != null) {
				new ProjectScope(project).getNode(MCUExternalToolsPlugin.PLUGIN_ID)
						.put(DeviceTreeSetupRcpServiceProcess.MANIFEST_VERSION_KEY, version);
			}
		}, null);
		if (!announced) {
			project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		}
		return project;
	}

	private static Job setupJob() {
		// find(null) lists every job the manager knows, whether waiting, sleeping or running; the
		// setup job is picked by name, and null is returned when there is none.
		return Arrays.stream(Job.getJobManager().find(null)).filter(job -> job.getName().equals("OpenSTLinux Setup Job")) //$NON-NLS-1$
				.findFirst().orElse(null);
	}

	/**
	 * Once the dialog titled title shows, types inputs into its last text fields, ticks its toggle if asked and
	 * presses the button labelled button; gives the texts of its labels
	 */
	private static CompletableFuture<String> answer(String title, String button, boolean toggle, String... inputs) {
		CompletableFuture<String> labels = new CompletableFuture<>();
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The runnable reposts itself every 100 ms until a visible shell with exactly this title
		// exists. answer therefore returns at once and never gives up on its own; callers bound
		// the wait with get and a 30 second limit.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				Shell shell = Arrays.stream(display.getShells()).filter(s -> s.isVisible() && title.equals(s.getText()))
						.findFirst().orElse(null);
				if (shell == null) {
					display.timerExec(100, this);
					return;
				}
				List<Control> controls = controls(shell);
				List<Text> texts = controls.stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
				// The inputs fill the last inputs.length text fields in depth-first order. For
				// example, two inputs in a dialog with five text fields go to indexes 3 and 4.
				for (int i = 0; i < inputs.length; i++) {
					texts.get(texts.size() - inputs.length + i).setText(inputs[i]);
				}
				// The labels are read before any button is pressed, since pressing a button may
				// close the dialog.
				labels.complete(controls.stream().filter(Label.class::isInstance).map(c -> ((Label) c).getText())
						.collect(Collectors.joining("\n"))); //$NON-NLS-1$
				// Mnemonic ampersands are dropped before comparing, so &Yes matches Yes; when
				// toggle is set, every check box is picked as well.
				controls.stream().filter(c -> c instanceof Button b && (toggle && (b.getStyle() & SWT.CHECK) != 0
						|| b.getText().replace("&", "").equals(button))).map(Button.class::cast) //$NON-NLS-1$ //$NON-NLS-2$
						.sorted((a, b) -> (b.getStyle() & SWT.CHECK) - (a.getStyle() & SWT.CHECK)).forEach(b -> {
							b.setSelection(true);
							// setSelection alone fires no event, so a Selection event is sent for
							// the dialog's listeners to act on.
							b.notifyListeners(SWT.Selection, new Event());
						});
			}
		});
		return labels;
	}

	/**
	 * Gathers every descendant control, each parent before its children, in getChildren order.
	 */
	private static List<Control> controls(Composite parent) {
		List<Control> all = new ArrayList<>();
		for (Control control : parent.getChildren()) {
			all.add(control);
			if (control instanceof Composite composite) {
				all.addAll(controls(composite));
			}
		}
		return all;
	}
}
