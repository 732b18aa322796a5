/*
 * Contract for a component that can be started and stopped, and that reports starting, stopping
 * and failures to callbacks registered and removed through paired methods.
 */
package fi.sylevik.netlab.util.service;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

public interface Service {
	void start();
	void stop();
	
	boolean isRunning();
	boolean isStopping();
	
	void addOnStartedCallback(fv callback);
	void removeOnStartedCallback(fv callback);
	
	void addOnStoppedCallback(fv callback);
	void removeOnStoppedCallback(fv callback);
	
	void addOnErrorCallback(f1v<Throwable> callback);
	void removeOnErrorCallback(f1v<Throwable> callback);
}
