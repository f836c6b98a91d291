/*
 * Stand-in for the framework's message lookup, which no registry serves: the framework's own texts
 * come from FrameworkMessages.properties beside this class, the plug-ins' from their bundle.
 */
package oracle.ias.mrua;

import java.util.ResourceBundle;

public final class ResourceBundleManager {

    /** The plug-ins' message bundle; their loggers resolve message keys through it too. */
    public static final String PLUGINS_BUNDLE = "oracle.ias.mrua.plugin.oaam.OAAMMessages";

    private ResourceBundleManager() {
    }

    public static String getFrameworkString(String key) {
        return ResourceBundle.getBundle("oracle.ias.mrua.FrameworkMessages").getString(key);
    }

    public static String getPluginsString(String key) {
        return ResourceBundle.getBundle(PLUGINS_BUNDLE).getString(key);
    }
}
