/*
 * Stand-in for the framework's base of plan-step plug-ins, which no registry serves: it hands on the
 * plan step's component, schemas and DBA connection, keeps the progress, and gives a logger that
 * resolves message keys through the plug-ins' bundle.
 */
package oracle.ias.update.plugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.update.plan.PlanStep;

public abstract class UpgradePlugin {

    public enum PluginStatus { SUCCESS, FAILURE, ALREADY_UPGRADED }

    protected final Logger m_logger;
    private final PlanStep planStep;
    private int progressPercent;

    public UpgradePlugin(PlanStep planStep) {
        this.planStep = planStep;
        m_logger = Logger.getLogger(getClass().getName(), ResourceBundleManager.PLUGINS_BUNDLE);
    }

    public String getComponentName() {
        return planStep.getComponentName();
    }

    /** The one database of the plan step holds every component's schema. */
    public Connection getDBAConnection(String compID) throws SQLException {
        return planStep.getDBAConnection();
    }

    public String getSchemaName(String compID) {
        return planStep.getSchemaName(compID);
    }

    public void setProgressPercent(int percent) {
        progressPercent = percent;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public String getPluginsString(String key) {
        return ResourceBundleManager.getPluginsString(key);
    }

    /** Called first by the framework: whether the component's schema can be upgraded. */
    public abstract PluginStatus examine();

    /** Called after SUCCESS from examine. */
    public abstract PluginStatus upgrade();
}
