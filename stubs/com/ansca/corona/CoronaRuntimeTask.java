// Stand-in for the Corona engine's CoronaRuntimeTask.
package com.ansca.corona;

/** Work that a CoronaRuntimeTaskDispatcher runs with the runtime. */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
