/*
 * Runs a Console on a configured port and bind address as a controllable module. The port defaults
 * to 6677, and a setting must fall in 1–65535. The console is built in the constructor. start()
 * starts it and reports started, while stop() only asks it to stop. The stopped notification comes
 * from the console's shutdown callback, which also clears the field, so after shutdown start() and
 * stop() only log.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.net.console.Console;
import fi.sylevik.netlab.net.console.ConsoleCommandHandler;

import java.net.InetAddress;

public class ManagementConsole extends ControllableBaseModule {

	public static final int DEFAULT_PORT = 6677;
	public static final String PORT_SETTING = "port";
	
	private final int port;
	private final InetAddress bindAddress;
	private Console console;
	
	public ManagementConsole(Settings settings, InetAddress bindAddress) throws SettingsException {
		int port = DEFAULT_PORT;
		if (settings.containsSetting(PORT_SETTING))
			port = settings.getIntSetting(PORT_SETTING, 1, 65535);
		this.port = port;
		this.bindAddress = bindAddress;
		console = new Console(this.port, bindAddress);
		// Clearing the field here makes this a one-shot module: a stopped console cannot be
		// started again.
		console.addShutdownCallback(new Console.ShutdownCallback() {
			@Override public void didShutdown(Console console) {
				ManagementConsole.this.console = null;
				ManagementConsole.this.invokeOnStopped();
			}
		});
	}

	@Override public void start() {
		if (console != null) {
			console.start();
			Util.log_verbose("Started console for: " + bindAddress.getHostAddress() + " port " + port + ".", this);
			super.invokeOnStarted();
		} else {
			Util.log_verbose("Trying to call start() with null console. Was this console stop()ed before?", this);
		}
	}

	@Override public void stop() {
		if (console != null) {
			console.stop();
		} else {
			Util.log_verbose("Trying to call stop() with null console. Was this console stop()ed before?", this);
		}
	}
	
	/**
	 * Must be called while the console still exists, that is, before it has shut down.
	 */
	public void setUnknownCommandHandler(ConsoleCommandHandler handler) {
		console.setUnknownCommandHandler(handler);
	}
	
	public InetAddress getBindAddress() { return bindAddress; }
	
	/**
	 * Built from this object's own fields, as the console's toString is, so it also works once the
	 * console is gone.
	 */
	@Override
	public String toString() { return "Console @ " + bindAddress.getHostAddress() + ":" + port; }
	
}
