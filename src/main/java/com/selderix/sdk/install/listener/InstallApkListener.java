package com.selderix.sdk.install.listener;

/**
 * Receives SystemManagerImpl's install and uninstall results: the package, the PackageManager
 * result code and its message.
 */
public interface InstallApkListener {

	void onInstallFinished(String packageName, int returnCode, String message);

	void onUnInstallFinished(String packageName, int returnCode, String message);
}
