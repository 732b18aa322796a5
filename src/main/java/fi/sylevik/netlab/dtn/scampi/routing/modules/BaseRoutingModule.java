/*
 * Shared base for routing modules: it keeps a source of the node's subscriptions and a request
 * priority, then hands the rest of setup to the subclass. initRoutingModule must run before any
 * request is built, because it stores the subscription source and reads the priority before
 * calling initFromSettings, so subclasses may use both getters during their own setup.
 */
package fi.sylevik.netlab.dtn.scampi.routing.modules;

import fi.sylevik.netlab.dtn.scampi.core.BaseModule;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.routing.RoutingModule;
import fi.sylevik.netlab.util.func.Func;

import java.util.Collection;

public abstract class BaseRoutingModule extends BaseModule implements RoutingModule {

	public static final String SETTING_PRIORITY = "priority";
	public static final short DEFAULT_PRIORITY = 100;

	/**
	 * Not cached here; each getSubscriptions call runs invoke on it again.
	 */
	private Func.f<Collection<String>> getSubscriptions;
	/**
	 * Stays at 100 when the settings lack the priority key.
	 */
	private short priority = DEFAULT_PRIORITY;

	@Override
	public void initRoutingModule(Settings settings, Func.f<Collection<String>> getSubscriptions) throws SettingsException {
		this.getSubscriptions = getSubscriptions;
		readPrioritySetting(settings);
		initFromSettings(settings);
	}

	abstract public void initFromSettings(Settings settings) throws SettingsException;

	protected Collection<String> getSubscriptions() {
		return getSubscriptions.invoke();
	}

	protected short getPriority() {
		return priority;
	}

	/**
	 * The bounds passed match the short range, so casting any value that passes them keeps it
	 * unchanged.
	 */
	private void readPrioritySetting(Settings settings) throws SettingsException {
		// This is optional -- any corruption/type mismatch will still stop the router program!
		if(settings.containsSetting(SETTING_PRIORITY))
			priority = (short) settings.getIntSetting(SETTING_PRIORITY, Short.MIN_VALUE, Short.MAX_VALUE);
	}

}
