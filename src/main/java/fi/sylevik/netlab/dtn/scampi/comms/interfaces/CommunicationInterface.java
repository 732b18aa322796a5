/*
 * Contract for a controllable core module that is configured from Settings and describes its
 * sub-modules as a map from a group name to one text per module.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.ControllableCoreModule;
import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.util.Collection;
import java.util.Map;

public interface CommunicationInterface extends ControllableCoreModule {

    void init(Settings config) throws SettingsException, CoreException;

    Map<String, Collection<String>> describeModules();
}
