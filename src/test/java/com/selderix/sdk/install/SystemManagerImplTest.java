/*
 * Checks the system manager on a runtime that lacks the hidden package-install method. install
 * must throw NoSuchMethodException, while uninstall reports to its listener with code -1000
 * instead of throwing. Clearing the static mSystemManager first forces getInstance to build a new
 * manager on this application context. The test also checks that InstallAppCodeConstant turns
 * known result codes into text and formats unknown ones with their number.
 */
package com.selderix.sdk.install;

import static org.junit.Assert.*;

import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.install.utils.InstallAppCodeConstant;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Android 15 lacks the hidden installPackage(Uri, IPackageInstallObserver, int, String). */
@RunWith(RobolectricTestRunner.class)
public class SystemManagerImplTest {
    @Test
    public void withoutHiddenInstallInstallThrowsAndUninstallReportsTheFailure() throws Exception {
        List<String> heard = new ArrayList<>();
        InstallApkListener listener = new InstallApkListener() {
            public void onInstallFinished(String p, int code, String m) { heard.add(p); }
            public void onUnInstallFinished(String p, int code, String m) { heard.add(p + " " + code); }
        };
        SystemManagerImpl.mSystemManager = null;
        SystemManagerImpl sm = SystemManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        File apk = File.createTempFile("app", ".apk");
        assertThrows(NoSuchMethodException.class, () -> sm.install(apk.getPath(), listener));
        sm.uninstall("com.example.app", listener);
        // onUnInstallFinished records the package and code, and onInstallFinished records the
        // package alone. The single entry shows uninstall called back once and install never did.
        assertEquals(List.of("com.example.app -1000"), heard);

        assertEquals("Succeeded", InstallAppCodeConstant.returnRspMsg(1));
        assertEquals("Install: version downgrade", InstallAppCodeConstant.returnRspMsg(-25));
        assertEquals("Unknown result code 7", InstallAppCodeConstant.returnRspMsg(7));
    }
}
