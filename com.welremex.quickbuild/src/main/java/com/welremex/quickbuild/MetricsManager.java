/*
 * Contract for the build and request metrics. Guice binds it to DefaultMetricsManager by default.
 * prepare() rebuilds the snapshot that the get methods read, and the other methods record single
 * events.
 */
package com.welremex.quickbuild;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.model.Build;

import java.util.Map;

@ImplementedBy(DefaultMetricsManager.class)
public interface MetricsManager {
	
	/**
	 * Interface fields are implicitly public static final, so this resolves once, when the
	 * interface is initialized.
	 */
	MetricsManager instance = Quickbuild.getInstance(MetricsManager.class);

	long getTotalProcessingBuildRequests();

	long getTotalWaitingBuildRequests();

	long getTotalRunningSteps();

	long getTotalWaitingSteps();

	Map<String, Long> getProcessingBuildRequestsByNode();

	Map<String, Long> getRunningStepsByNode();

	Map<String, Long> getUsedResourcesByName();

	Map<String, Long> getFreeResourcesByName();

	void buildFinished(Build build);
	
	void buildRequestSubmitted();
	
	void buildRequestProcessed();

	void webRequestProcessed(Long duration);

	void restRequestProcessed(Long duration);

	void rpcRequestProcessed(Long duration);

	void downloadRequestProcessed(Long duration);

	void uploadRequestProcessed(Long duration);

	/**
	 * Call this before reading the get methods to refresh their values.
	 */
	void prepare();
}
