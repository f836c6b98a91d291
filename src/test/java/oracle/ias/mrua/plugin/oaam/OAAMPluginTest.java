/*
 * Drives OAAMPlugin the way Launcher does and checks its return codes: 0 for done or passed, 1 for
 * already upgraded, 13 for failed. Each test starts on a fresh sample database with a new
 * MRUAProperties over its settings, and each call builds a new plug-in. Results are read back from
 * the schema and the registry, and from the Environment's post-upgrade text and progress count.
 * One test listens to the plug-in's java.util.logging output through the logger named after the
 * OAAMPlugin class.
 */
package oracle.ias.mrua.plugin.oaam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import backend.SampleDatabase;
import backend.stubs.Launcher;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;

class OAAMPluginTest {

    private SampleDatabase db;
    private MRUAProperties env;

    @BeforeEach
    void laySample() throws Exception {
        db = new SampleDatabase();
        // Built after the database so it carries the rewritten connect strings, and with a new
        // Environment so the progress and post-upgrade text start empty.
        env = Launcher.mruaProperties(db.settings);
    }

    private int precheck() {
        return Launcher.oaamPlugin(env).doPrecheck(env);
    }

    private int upgrade() {
        return Launcher.oaamPlugin(env).doUpgrade(env);
    }

    @Test
    void precheckPassesOnTheSampleSchema() {
        assertEquals(0, precheck());
    }

    @Test
    void precheckFailsOnAMissingTableAndOnlyLogsAMissingIndex() throws Exception {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Logger.getLogger returns the same instance for a name, and BasePlugin names its logger
        // after the plug-in class, so this handler receives the plug-in's records.
        Logger logger = Logger.getLogger(OAAMPlugin.class.getName());
        logger.addHandler(handler);
        try {
            db.execute("DROP INDEX DEV_OAAM.V_B_ENUM_ELEMENT_ENUM_IDX");
            // A missing index is only logged, so the precheck still returns 0.
            assertEquals(0, precheck());
            assertTrue(logged.contains("Could not find indexes [V_B_ENUM_ELEMENT_ENUM_IDX] on table [V_B_ENUM_ELEMENT]"));
        } finally {
            // Removed in finally so a failed assertion leaves no handler on the shared logger for
            // later tests.
            logger.removeHandler(handler);
        }
        db.execute("DROP TABLE DEV_OAAM.V_B_ENUM_ELEMENT");
        // Once the table is gone, the precheck fails with 13.
        assertEquals(13, precheck());
    }

    @Test
    void upgradeTakesTheSampleSchemaTo11117() throws Exception {
        assertEquals(0, upgrade());

        assertEquals("11.1.1.7.0 VALID Y", db.registry());
        assertEquals("1", db.query("SELECT STATUS FROM DEV_OAAM.VCRYPT_DB_PATCHES WHERE PATCH_VERSION = '11.1.1.5.0'"));
        assertEquals("0", db.query("SELECT COUNT(*) FROM DEV_OAAM.V_B_ENUM_ELEMENT WHERE STATUS IS NULL"));
        assertTrue(db.hasIndex("V_USERS_LOGIN_IDX"));
        assertEquals("Wrong password", db.query("SELECT DESCRIPTION FROM DEV_OAAM.V_B_ENUM_ELEMENT WHERE ELEMENT_ID = 2"));
        assertTrue(db.hasTable("V_USER_PREFS"));
        assertFalse(db.hasConstraint("V_B_ENUM_UK1"));
        assertEquals(ResourceBundleManager.getPluginsString("OAAM_POST_UPGRADE_TEXT") + "\n", env.getCmdEnv().getPostUpgradeText());
        // One upgrade leaves the progress count at 3.
        assertEquals(3, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
    }

    @Test
    void secondUpgradeIsSkippedAndChangesNothing() throws Exception {
        assertEquals(0, upgrade());
        // Kept so the second run can be shown not to rewrite the patch row.
        String patch = db.query("SELECT PATCH_DATE FROM DEV_OAAM.VCRYPT_DB_PATCHES WHERE PATCH_VERSION = '11.1.1.5.0'");
        // A new Environment, so the text and count checked below come from the second run only;
        // the skipped run still reaches 3, with empty post-upgrade text.
        env = Launcher.mruaProperties(db.settings);

        assertEquals(1, upgrade());
        assertEquals("11.1.1.7.0 VALID Y", db.registry());
        assertEquals(patch, db.query("SELECT PATCH_DATE FROM DEV_OAAM.VCRYPT_DB_PATCHES WHERE PATCH_VERSION = '11.1.1.5.0'"));
        assertEquals("", env.getCmdEnv().getPostUpgradeText());
        assertEquals(3, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
    }

    @Test
    void upgradeUpdatesAnExistingPatchRowAndCreatesAMissingRegistryEntry() throws Exception {
        // A row for 11.1.1.5.0 already exists with an old date. Afterwards, one such row has a
        // later date and the total stays at 2, so the upgrade updated this row rather than adding
        // another.
        db.execute("INSERT INTO DEV_OAAM.VCRYPT_DB_PATCHES (PATCH_ID, PATCH_VERSION, STATUS, PATCH_DATE)"
                + " VALUES (2, '11.1.1.5.0', 1, DATE '2011-01-01')");
        // With the registry empty, the upgrade must create the OAAM entry, with MRC_NAME DEV and
        // OWNER DEV_OAAM.
        db.execute("DELETE FROM SCHEMA_VERSION_REGISTRY");

        assertEquals(0, upgrade());
        assertEquals("1", db.query("SELECT COUNT(*) FROM DEV_OAAM.VCRYPT_DB_PATCHES"
                + " WHERE PATCH_VERSION = '11.1.1.5.0' AND PATCH_DATE > DATE '2011-01-01'"));
        assertEquals("2", db.query("SELECT COUNT(*) FROM DEV_OAAM.VCRYPT_DB_PATCHES"));
        assertEquals("DEV DEV_OAAM 11.1.1.7.0 VALID Y", db.query("SELECT MRC_NAME, OWNER, VERSION, STATUS, UPGRADED"
                + " FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID = 'OAAM'"));
    }

    @Test
    void upgradeFailsBeforeAnyScriptWithoutTheTablespaceOfPkVUsers() throws Exception {
        // Without this index the upgrade returns 13, and neither V_USERS_LOGIN_IDX nor
        // V_USER_PREFS appears, so no script ran.
        db.execute("DROP INDEX DEV_OAAM.PK_V_USERS");

        assertEquals(13, upgrade());
        assertFalse(db.hasIndex("V_USERS_LOGIN_IDX"));
        assertFalse(db.hasTable("V_USER_PREFS"));
    }
}
