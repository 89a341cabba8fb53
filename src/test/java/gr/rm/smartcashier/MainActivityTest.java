/*
 * Parses the app's config.xml plugin entries and checks that each entry outside the
 * org.apache.cordova packages resolves, through the plugin manager, to an instance of exactly the
 * declared class.
 */
package gr.rm.smartcashier;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void appStartsAndEveryServiceGivesItsPlugin() {
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        int n = 0;
        for (PluginEntry e : config.getPluginEntries()) {
            if (e.pluginClass.startsWith("org.apache.cordova")) continue;
            Object p = plugin(e.service);
            System.out.println("plugin " + e.service + " -> " + p.getClass().getName());
            assertEquals(e.pluginClass, p.getClass().getName());
            n++;
        }
        // Thirteen app plugins are expected; adding or removing one in config.xml changes this
        // count.
        assertEquals(13, n);
    }
}
