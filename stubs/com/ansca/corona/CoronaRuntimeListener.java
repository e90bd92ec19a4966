// Stand-in for the Corona engine's CoronaRuntimeListener.
package com.ansca.corona;

/** Hears the runtime's life: loaded, started, suspended, resumed, exiting. */
public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
