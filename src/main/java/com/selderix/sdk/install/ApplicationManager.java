/*
 * Installs and removes packages by calling PackageManager's installPackage and deletePackage
 * through reflection, with both methods looked up by name and parameter types in the constructor.
 * The install overloads narrow their input step by step, from path to File to Uri, before the
 * reflected call. Both operations pass the system a fixed observer instance. Those observers
 * forward each result to the single OnFinishObserver set through setOnInstalledPackaged, so a
 * listener must be set before a request for its result to be seen.
 */
package com.selderix.sdk.install;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationManager	{
	
	private static final String TAG = "ApplicationManager";
	public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_REPLACE_EXISTING = 2;
    public static final int DELETE_SUCCEEDED = 1;
    public static final int DELETE_KEEP_DATA = 1;

	private PackageManager pm;
	private PackageInstallObserver observer;
	private PackageDeleteObserver delObserver;
	private OnFinishObserver onInstalledPackaged;
	private Method method;
	private Method delMethod;

	/**
	 * Fails with NoSuchMethodException when the runtime PackageManager class has no public
	 * installPackage(Uri, IPackageInstallObserver, int, String) or deletePackage(String,
	 * IPackageDeleteObserver, int), so a missing API shows up here rather than at install time.
	 */
	public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException	{
		observer = new PackageInstallObserver();
		delObserver = new PackageDeleteObserver();
		pm = context.getPackageManager();
		Class<?>[] types =	{
				Uri.class,
				IPackageInstallObserver.class,
				int.class,
				String.class };
		method = pm.getClass().getMethod("installPackage", types);
		Class<?>[] type = 	{	String.class,
							IPackageDeleteObserver.class,
							int.class};
		delMethod = pm.getClass().getMethod("deletePackage", type);
	}
	
	/**
	 * Both observers share this one field, so a single listener receives install and delete
	 * results alike, and a later call replaces the earlier listener.
	 */
	public void setOnInstalledPackaged(OnFinishObserver obServer){
		onInstalledPackaged = obServer;
	}

	/**====================install========================================*/  
	
	public void installPackage(Context context, String apkpath) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException	{
		// Defaults the flags to INSTALL_REPLACE_EXISTING (2).
		File file = new File(apkpath);
		installPackage(context, file, INSTALL_REPLACE_EXISTING);
	}
	
	public void installPackage(Context context, String apkpath, int flags) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException	{
		File file = new File(apkpath);
		installPackage(context, file, flags);
	}
	
	public void installPackage(Context context, File file, int flags) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException	{
		// A missing file is rejected with an IllegalArgumentException before any system call is
		// made.
		if (!file.exists())
			throw new IllegalArgumentException();
		Uri uri = Uri.fromFile(file);
		installPackage(context, uri, flags);
	}
	
	public void installPackage(Context context, Uri uri, final int flags) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException	{
        // The last argument names this application's own package as the installer; anything the
        // system method throws arrives wrapped in InvocationTargetException.
        method.invoke(pm,
                        uri,
                        observer,
                        flags,
                        context.getApplicationContext().getPackageName());
	}
	
	class PackageInstallObserver extends IPackageInstallObserver.Stub	{
		public void packageInstalled(String pkgName, int returnCode) throws RemoteException	{
			// With no listener set, the result is dropped.
			if(onInstalledPackaged != null)	{
				onInstalledPackaged.packageInstalled(pkgName, returnCode);
			}
		}
	}
	
	/**====================uninstall======================================*/   
	
	public void deletePackage(String packageName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException	{
		// Passes DELETE_KEEP_DATA (1) as the flags.
		delMethod.invoke(pm,
						packageName,
						delObserver,
						DELETE_KEEP_DATA);
	}
	
	public void deletePackage(String packageName, int flags) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException	{
		delMethod.invoke(pm,
						packageName,
						delObserver,
						flags);
	}
	
	class PackageDeleteObserver extends IPackageDeleteObserver.Stub           {
		public void packageDeleted(String packageName, int returnCode) throws RemoteException {
			if (onInstalledPackaged != null) {
				onInstalledPackaged.packageDeleted(packageName,returnCode);
			}
        }
	}
}
