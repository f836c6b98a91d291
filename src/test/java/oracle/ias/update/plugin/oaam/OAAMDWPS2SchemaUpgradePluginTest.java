/*
 * Tests OAAMDWPS2SchemaUpgradePlugin on a fresh sample database, with a new PlanStep from the
 * sample settings for each plug-in. examine returns SUCCESS for the sample's entry and for
 * 11.1.1.7.0 UPGRADING, ALREADY_UPGRADED for 11.1.1.7.0 VALID, and FAILURE for 11.1.1.3.0. upgrade
 * creates V_USER_PREFS with its V_USER_PREFS_UK index, marks the registry 11.1.1.7.0 VALID Y, and
 * sets progress to 100.
 */
package oracle.ias.update.plugin.oaam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.ias.update.plugin.UpgradePlugin.PluginStatus.ALREADY_UPGRADED;
import static oracle.ias.update.plugin.UpgradePlugin.PluginStatus.FAILURE;
import static oracle.ias.update.plugin.UpgradePlugin.PluginStatus.SUCCESS;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import backend.SampleDatabase;
import backend.stubs.Launcher;

class OAAMDWPS2SchemaUpgradePluginTest {

    private SampleDatabase db;

    @BeforeEach
    void laySample() throws Exception {
        db = new SampleDatabase();
    }

    private OAAMDWPS2SchemaUpgradePlugin plugin() {
        return new OAAMDWPS2SchemaUpgradePlugin(Launcher.planStep(db.settings));
    }

    @Test
    void examineAcceptsTheSampleSchema() {
        assertEquals(SUCCESS, plugin().examine());
    }

    @Test
    void examineChecksTheRegistryVersionAndStatus() throws Exception {
        db.setRegistry("11.1.1.7.0", "UPGRADING");
        // Unlike the PS1 plug-in, this one accepts 11.1.1.7.0 while the status is still UPGRADING.
        assertEquals(SUCCESS, plugin().examine());
        db.setRegistry("11.1.1.7.0", "VALID");
        assertEquals(ALREADY_UPGRADED, plugin().examine());
        db.setRegistry("11.1.1.3.0", "VALID");
        assertEquals(FAILURE, plugin().examine());
    }

    @Test
    void upgradeRunsThePs2ToPs3Script() throws Exception {
        OAAMDWPS2SchemaUpgradePlugin plugin = plugin();
        assertEquals(SUCCESS, plugin.upgrade());

        assertEquals("11.1.1.7.0 VALID Y", db.registry());
        assertEquals(100, plugin.getProgressPercent());
        assertTrue(db.hasTable("V_USER_PREFS"));
        assertTrue(db.hasIndex("V_USER_PREFS_UK"));
    }
}
