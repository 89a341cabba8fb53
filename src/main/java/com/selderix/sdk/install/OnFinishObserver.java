package com.selderix.sdk.install;

/**
 * Receives the results of ApplicationManager's install and delete requests.
 */
public interface OnFinishObserver {

	void packageInstalled(String packageName, int returnCode);

	void packageDeleted(String packageName, int returnCode);
}
