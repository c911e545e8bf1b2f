/*
 * Stand-in for the host IDE's part that asks the contributed IDE extension descriptors: at start, and when a
 * project is added or opened, every open project with the rich-OS nature is offered OpenSTLinux setup.
 */
package com.st.stm32cube.ide.mcu.ide.registry;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.mx.registry.IIdeCPerspectiveAssociationsDescriptor;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/**
 * Offers OpenSTLinux setup through the contributed IDE extension descriptors
 */
public class IdeExtensionStartup implements IStartup, IResourceChangeListener {

	/** Extension point of the IDE extension descriptors */
	public static final String EXTENSION_POINT = MCUExternalToolsPlugin.PLUGIN_ID + ".ideExtensionDescriptors"; //$NON-NLS-1$
	private static final String RICH_OS_NATURE = "com.st.stm32cube.ide.mcu.MCURichOSCapableProjectNature"; //$NON-NLS-1$

	@Override
	public void earlyStartup() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		for (IProject project : workspace.getRoot().getProjects()) {
			promote(project);
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		for (IResourceDelta delta : event.getDelta().getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.CHANGED)) {
			if (delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & IResourceDelta.OPEN) != 0) {
				promote((IProject) delta.getResource());
			}
		}
	}

	private static void promote(IProject project) {
		try {
			if (!project.isOpen() || !ProjectUtilities.hasProjectNature(project, RICH_OS_NATURE)) {
				return;
			}
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				Object descriptor = element.createExecutableExtension("class"); //$NON-NLS-1$
				if (descriptor instanceof IIdeCPerspectiveAssociationsDescriptor associations) {
					MCULoggerPlugin.logInfoMessage(MCUExternalToolsPlugin.PLUGIN_ID,
							"C perspective editors: " + associations.getCPerspectiveAssociatedEditors()); //$NON-NLS-1$
				}
				if (descriptor instanceof IIdeExtensionDescriptor extension && extension.isMpuSupportCapable()
						&& extension.isOpenSTLinuxMpuSupportCapable()) {
					extension.doPromoteOpenSTLinux(project);
				}
			}
		} catch (CoreException e) {
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.PLUGIN_ID, e);
		}
	}
}
