/*
 * Drives the device beeper through SEManager.setBeeper(count, 0xFF or 0, duration). getInstance
 * lazily creates one shared BeeperImpl and one shared SEManager, both kept in public static
 * fields. stopBeep and beeperSet each build a new SEManager through reflection and print, rather
 * than throw, any exception that occurs.
 */
package com.selderix.sdk.beeper;

import android.device.SEManager;
import android.util.Log;

import com.selderix.file.logfile;

import java.lang.reflect.Method;

public class BeeperImpl {
    private static final String TAG = BeeperImpl.class.getSimpleName();
    public static BeeperImpl mBeeper = null;
    public  static SEManager mSeManager = null;

    public static BeeperImpl getInstance()
    {
        if (mBeeper == null)
        {
            mBeeper = new BeeperImpl();
        }
        if (mSeManager == null)
        {
            mSeManager = new SEManager();
        }
        return mBeeper;
    }

    public BeeperImpl()
    {
    }

    public void startBeep(int cnts, int msecTime){
        Log.d(TAG, "startBeep ================= cnts：" + cnts + ", msecTime : "+ msecTime);
        // mSeManager is assigned only in getInstance, so an instance built directly with the
        // public constructor before getInstance runs throws NullPointerException here.
        mSeManager.setBeeper(cnts, 0xFF, msecTime);
        logfile.printLog("startBeep ================= end");
    }

    public void stopBeep(){
        Log.d(TAG, "stopBeep ================= ");
        try {

            Class myClass = Class.forName("android.device.SEManager");
            Object myObject =  myClass.newInstance();
            Method myMethod = myClass.getMethod("setBeeper", new Class[]{int.class, int.class, int.class});
            // All three arguments are zero; no exception reaches the caller even if the class or
            // method cannot be found.
            myMethod.invoke(myObject, 0,0,0 );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void beeperSet(int msecTime){

        try {
            Class myClass = Class.forName("android.device.SEManager");
            Object myObject =  myClass.newInstance();
            Method myMethod = myClass.getMethod("setBeeper", new Class[]{int.class, int.class, int.class});
            // beeperSet is a single beep: the count is fixed at 1 and only the duration comes from
            // the caller.
            myMethod.invoke(myObject, 1,0xff,msecTime );
        }catch (Exception e) {
            e.printStackTrace();

        }
    }

}
