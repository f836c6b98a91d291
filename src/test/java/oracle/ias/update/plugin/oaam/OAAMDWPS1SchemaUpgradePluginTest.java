/*
 * Tests OAAMDWPS1SchemaUpgradePlugin on the sample database. plugin() builds a fresh PlanStep from
 * db.settings on each call, so settings or registry changes made beforehand take effect. examine
 * returns SUCCESS for the sample's entry or 11.1.1.3.0 VALID, ALREADY_UPGRADED for 11.1.1.7.0
 * VALID, and FAILURE for another status or no entry. upgrade runs the PS1 scripts only from
 * 11.1.1.3.0, and the PS1-to-PS2 script in both cases.
 */
package oracle.ias.update.plugin.oaam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.ias.update.plugin.UpgradePlugin.PluginStatus.ALREADY_UPGRADED;
import static oracle.ias.update.plugin.UpgradePlugin.PluginStatus.FAILURE;
import static oracle.ias.update.plugin.UpgradePlugin.PluginStatus.SUCCESS;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import backend.SampleDatabase;
import backend.stubs.Launcher;

class OAAMDWPS1SchemaUpgradePluginTest {

    private SampleDatabase db;

    @BeforeEach
    void laySample() throws Exception {
        db = new SampleDatabase();
    }

    private OAAMDWPS1SchemaUpgradePlugin plugin() {
        return new OAAMDWPS1SchemaUpgradePlugin(Launcher.planStep(db.settings));
    }

    @Test
    void examineAcceptsTheSampleSchema() {
        assertEquals(SUCCESS, plugin().examine());
    }

    @Test
    void examineChecksTheRegistryVersionAndStatus() throws Exception {
        db.setRegistry("11.1.1.3.0", "VALID");
        assertEquals(SUCCESS, plugin().examine());
        db.setRegistry("11.1.1.7.0", "VALID");
        assertEquals(ALREADY_UPGRADED, plugin().examine());
        db.setRegistry("11.1.1.7.0", "UPGRADING");
        assertEquals(FAILURE, plugin().examine());
        // With no registry row at all, examine fails rather than treating the schema as new.
        db.execute("DELETE FROM SCHEMA_VERSION_REGISTRY");
        assertEquals(FAILURE, plugin().examine());
    }

    @Test
    void upgradeFrom11115RunsOnlyThePs1ToPs2Script() throws Exception {
        OAAMDWPS1SchemaUpgradePlugin plugin = plugin();
        assertEquals(SUCCESS, plugin.upgrade());

        assertEquals("11.1.1.7.0 VALID Y", db.registry());
        assertEquals(100, plugin.getProgressPercent());
        assertEquals("Wrong password", db.query("SELECT DESCRIPTION FROM DEV_OAAM.V_B_ENUM_ELEMENT WHERE ELEMENT_ID = 2"));
        // Starting from the sample's version skips the PS1 scripts, so the LOCALE column that they
        // add (see the next test) is missing. V_USERS_LOGIN_IDX is created by OAAMPlugin, not by
        // this plug-in.
        assertFalse(db.hasColumn("V_USERS", "LOCALE"));
        assertFalse(db.hasIndex("V_USERS_LOGIN_IDX"));
    }

    @Test
    void upgradeFrom11113RunsThePs1ScriptsFirst() throws Exception {
        db.setRegistry("11.1.1.3.0", "VALID");

        assertEquals(SUCCESS, plugin().upgrade());
        assertEquals("11.1.1.7.0 VALID Y", db.registry());
        assertEquals("en", db.query("SELECT LOCALE FROM DEV_OAAM.V_USERS WHERE USER_ID = 1"));
        assertTrue(db.hasIndex("VCRYPT_DB_PATCHES_DATE_IDX"));
        assertTrue(db.hasColumn("V_B_ENUM_ELEMENT", "DESCRIPTION"));
    }

    @Test
    void upgradeStopsWhenAlreadyUpgradedOrWithoutTheTablespaceOfPkVUsers() throws Exception {
        db.setRegistry("11.1.1.7.0", "VALID");
        // ALREADY_UPGRADED comes back from upgrade itself, not only from examine.
        assertEquals(ALREADY_UPGRADED, plugin().upgrade());

        db.setRegistry("11.1.1.3.0", "VALID");
        // Without this index upgrade fails, and neither LOCALE nor DESCRIPTION exists, so the
        // failure comes before any PS1 script.
        db.execute("DROP INDEX DEV_OAAM.PK_V_USERS");
        assertEquals(FAILURE, plugin().upgrade());
        assertFalse(db.hasColumn("V_USERS", "LOCALE"));
        assertFalse(db.hasColumn("V_B_ENUM_ELEMENT", "DESCRIPTION"));
    }

    @Test
    void aComponentOtherThanOaamIsUpgradedAsOaamPartn() throws Exception {
        // The registry row moves to OAAM_PARTN and the component becomes OAAM_DW. The
        // Schema.OAAM_PARTN setting becomes the plan step's schema for id OAAM_PARTN, and the
        // plug-in reads and updates the registry under that id.
        db.execute("UPDATE SCHEMA_VERSION_REGISTRY SET COMP_ID = 'OAAM_PARTN'");
        db.settings.setProperty("Component", "OAAM_DW");
        db.settings.setProperty("Schema.OAAM_PARTN", "DEV_OAAM");

        assertEquals(SUCCESS, plugin().examine());
        assertEquals(SUCCESS, plugin().upgrade());
        assertEquals("11.1.1.7.0 VALID", db.query("SELECT VERSION, STATUS FROM SCHEMA_VERSION_REGISTRY WHERE COMP_ID = 'OAAM_PARTN'"));
    }
}
