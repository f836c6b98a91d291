/*
 * Stand-in for the upgrade framework's start, which no registry serves: reads a settings file, lays the
 * sample database, or builds one of the real plug-ins and calls it as the framework does, printing
 * each status, the progress and the post-upgrade text. The plug-ins log to the console.
 *
 * Usage: Launcher SETTINGS-FILE lay|oaam|ps1|ps2
 */
package backend.stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.plugin.oaam.OAAMPlugin;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.update.plugin.oaam.OAAMDWPS1SchemaUpgradePlugin;
import oracle.ias.update.plugin.oaam.OAAMDWPS2SchemaUpgradePlugin;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;

public final class Launcher {

    /** What the database server and an installed OAAM schema hold, as SQL for H2. */
    public static final Path SAMPLE_DATABASE = Path.of("stubs", "sample-db.sql");

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Launcher SETTINGS-FILE lay|oaam|ps1|ps2");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(in);
        }
        switch (args[1]) {
            case "lay":
                lay(settings);
                System.out.println("laid the sample database at " + settings.getProperty("DBConnectString"));
                break;
            case "oaam":
                MRUAProperties env = mruaProperties(settings);
                OAAMPlugin plugin = oaamPlugin(env);
                int precheck = plugin.doPrecheck(env);
                System.out.println("doPrecheck: " + precheck);
                if (precheck == 0) {
                    System.out.println("doUpgrade: " + plugin.doUpgrade(env));
                }
                UpgradeProgress progress = env.getCmdEnv().getUpgradeProgress();
                System.out.println("progress: " + progress.getStatus() + ", count " + progress.getCurrentCount());
                System.out.println("post-upgrade text: " + env.getCmdEnv().getPostUpgradeText());
                break;
            case "ps1":
                run(new OAAMDWPS1SchemaUpgradePlugin(planStep(settings)));
                break;
            case "ps2":
                run(new OAAMDWPS2SchemaUpgradePlugin(planStep(settings)));
                break;
            default:
                System.err.println("unknown job: " + args[1]);
                System.exit(2);
        }
    }

    /** Runs stubs/sample-db.sql as the DBA, which lays the sample anew. */
    public static void lay(Properties settings) throws IOException, SQLException {
        try (Connection conn = OracleConnections.open(settings.getProperty("DBConnectString"),
                settings.getProperty("SYSUserName"), settings.getProperty("SYSPassword"));
                Statement stmt = conn.createStatement()) {
            stmt.execute(Files.readString(SAMPLE_DATABASE));
        }
    }

    public static MRUAProperties mruaProperties(Properties settings) {
        return new MRUAProperties(settings, new Environment(false, settings.getProperty("TargetType")));
    }

    public static OAAMPlugin oaamPlugin(MRUAProperties env) {
        return new OAAMPlugin("OAAM", "Oracle Adaptive Access Manager", "Schema", "NOTIFICATION", env);
    }

    /** The component named by Component, on the schemas named by Schema.COMPONENT_ID. */
    public static PlanStep planStep(Properties settings) {
        Map<String, String> schemaNames = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("Schema.")) {
                schemaNames.put(key.substring("Schema.".length()), settings.getProperty(key));
            }
        }
        return new PlanStep(settings.getProperty("Component"), schemaNames,
                settings.getProperty("DBConnectString"), settings.getProperty("SYSUserName"),
                settings.getProperty("SYSPassword"));
    }

    private static void run(UpgradePlugin plugin) {
        UpgradePlugin.PluginStatus examined = plugin.examine();
        System.out.println("examine: " + examined);
        if (examined == UpgradePlugin.PluginStatus.SUCCESS) {
            System.out.println("upgrade: " + plugin.upgrade());
        }
        System.out.println("progress: " + plugin.getProgressPercent() + "%");
    }
}
