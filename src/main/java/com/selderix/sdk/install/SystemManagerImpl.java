/*
 * Wraps ApplicationManager so callers can install an APK by path or remove a package by name and
 * get the outcome through an InstallApkListener. getInstance creates one shared instance, and the
 * statically held context is used for every ApplicationManager call. One ApplicationManager is
 * built lazily on the first request and reused afterwards. Each request sets a fresh
 * OnFinishObserver that turns the raw return code into a message through
 * InstallAppCodeConstant.returnRspMsg before calling the listener.
 */
package com.selderix.sdk.install;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.selderix.file.logfile;
import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.install.utils.InstallAppCodeConstant;

public class SystemManagerImpl {
	private static final String TAG = "SystemManagerImpl";
	
	public static SystemManagerImpl mSystemManager = null;
	private static Context mContext = null;
	
	Message message = new Message();
	ApplicationManager am;
	
	public static SystemManagerImpl getInstance(Context context) {
		// Later calls return the first instance and ignore their context argument.
		if (mSystemManager == null) {
			mSystemManager = new SystemManagerImpl(context);
		}
		return mSystemManager;
	}
	
	public SystemManagerImpl(Context context) {
		mContext = context;
	}

	/**
	 * Errors from building ApplicationManager, from a missing APK file, or from the reflected
	 * install call are thrown to the caller, not reported through the listener.
	 */
	public void install(String apk_path, InstallApkListener observer) throws Exception {
		logfile.printLog(TAG + "===install, apkPath: " + apk_path);
		if(am == null) {
			am = new ApplicationManager(mContext);
		}

		// This replaces any earlier listener, so only the most recent caller of install or
		// uninstall is notified. It is set before the request, so a quick result is not missed.
		am.setOnInstalledPackaged(new OnFinishObserver() {

			@Override
			public void packageInstalled(String packageName, int returnCode) {
				logfile.printLog(TAG + "===packageInstalled，pkgName："+packageName+", returnCode: "+returnCode);
				// If the message lookup or the listener itself throws, the listener is called a
				// second time with code -1000 and the exception text.
				try {
					observer.onInstallFinished(packageName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "packageInstalled："+e.getMessage());
					observer.onInstallFinished(packageName, -1000, "安装失败："+e.getMessage());
				}
			}

			@Override
			public void packageDeleted(String packageName, int returnCode) {
				logfile.printLog(TAG + "===packageDeleted, packageName: " + packageName + ", returnCode: " + returnCode);
			}
			
		});
		// Replacing an existing installation of the same package is requested on every install.
		am.installPackage(mContext, apk_path, ApplicationManager.INSTALL_REPLACE_EXISTING);  
	}
	
	public void uninstall(String packageName, InstallApkListener observer) throws Exception {
		logfile.printLog(TAG + "===packageName: " + packageName);
		// Unlike install, failures here are not thrown: the caller is notified with -1000 and the
		// exception text.
		try {
			if(am == null) {
				am = new ApplicationManager(mContext);
			}
			am.setOnInstalledPackaged(new OnFinishObserver(){

				@Override
				public void packageInstalled(String packageName, int returnCode) {
					logfile.printLog(TAG + "===packageInstalled，pkgName："+packageName+", returnCode: "+returnCode);
				}

				@Override
				public void packageDeleted(String pkgName, int returnCode) {
					logfile.printLog(TAG + "===packageDeleted, packageName: " + pkgName + ", returnCode: " + returnCode);
					try {
						observer.onUnInstallFinished(pkgName, returnCode, InstallAppCodeConstant.returnRspMsg(returnCode));
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "packageInstalled："+e.getMessage());
						observer.onUnInstallFinished(pkgName, -1000, "卸载失败："+e.getMessage());
					}
				}
			});
			am.deletePackage(packageName, ApplicationManager.DELETE_KEEP_DATA);
			
		} catch (Exception e) {
			e.printStackTrace();
			observer.onUnInstallFinished(packageName, -1000, "卸载失败："+e.getMessage());
		}
	}
}
