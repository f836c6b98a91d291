/*
 * Stand-in for the framework's base of one-run plug-ins, which no registry serves: it keeps what the
 * plug-in was built with and gives it a logger that resolves message keys through the plug-ins' bundle.
 */
package oracle.ias.mrua.plugin;

import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;

public abstract class BasePlugin {

    protected final Logger m_logger;
    private final String pluginType;

    public BasePlugin(String pluginName, String pluginDesc, String pluginType, String logLevel,
            MRUAProperties env) {
        this.pluginType = pluginType;
        m_logger = Logger.getLogger(getClass().getName(), ResourceBundleManager.PLUGINS_BUNDLE);
        m_logger.setLevel(ODLLevel.parse(logLevel));
    }

    public String getPluginType() {
        return pluginType;
    }

    /** Called first by the framework: 0 when the upgrade may start. */
    public abstract int doPrecheck(MRUAProperties env);

    /** Called after a passed precheck: 0 done, 1 already upgraded, 13 failed. */
    public abstract int doUpgrade(MRUAProperties env);
}
