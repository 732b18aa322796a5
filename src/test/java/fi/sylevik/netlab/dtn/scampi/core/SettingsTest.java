/*
 * Parses settings text held in memory and checks the getters: namespace.key lines, lists, size
 * suffixes, booleans and range checks. It also checks the SettingsException raised for malformed
 * lines, bad values and unknown namespaces.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class SettingsTest {
    private static Settings parse(String text) throws Exception {
        return new Settings(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void parsesNamespacesListsAndSuffixes() throws Exception {
        // c.size is set twice and the later 3M is what gets read. Suffixes are decimal, so 3M is
        // 3000000 and 3G is 3000000000, which only fits a long.
        Settings s = parse("# comment\n\nCore.nodeID = id\nid.class=a.b.C\n"
                + "c.list= x, y ,z\nc.size=2k\nc.size=3M\nc.big=3G\nc.on=TRUE\n");
        assertEquals("id", s.getSetting("Core", "nodeID"));
        assertEquals("a.b.C", s.getSettingsForNamespace("id").getSetting("class"));
        assertEquals(Arrays.asList("x", "y", "z"), s.getList("c", "list"));
        assertEquals(3000000, s.getIntSetting("c", "size"));
        assertEquals(3000000000L, s.getLongSetting("c", "big"));
        assertTrue(s.getBooleanSetting("c", "on"));
        assertNull(s.getSetting("c", "missing"));
    }

    @Test
    public void rejectsMalformedSettings() throws Exception {
        // Refused lines: a second '=', an empty value, a three-part key, a key with no dot, and a
        // comment after leading spaces.
        for (String bad : new String[] { "a.b=x=y\n", "a.b=\n", "a.b.c=1\n", "ab=1\n", "  # indented\n" }) {
            try {
                parse(bad);
                fail("accepted " + bad);
            } catch (SettingsException expected) {
            }
        }
        // Each getter must throw: 3G overflows an int, 12x has no valid suffix, yes is not a
        // boolean, and 5 lies outside 1 to 4. A missing key is an error for getIntSetting, though
        // getSetting returns null for it.
        Settings s = parse("c.big=3G\nc.n=12x\nc.b=yes\nc.r=5\n");
        String[] failing = { "big", "n", "b", "r", "none" };
        for (String key : failing) {
            try {
                if (key.equals("b")) {
                    s.getBooleanSetting("c", key);
                } else if (key.equals("r")) {
                    s.getIntSetting("c", key, 1, 4);
                } else {
                    s.getIntSetting("c", key);
                }
                fail("accepted c." + key);
            } catch (SettingsException expected) {
            }
        }
        try {
            s.getSettingsForNamespace("nothere");
            fail("accepted an unknown namespace");
        } catch (SettingsException expected) {
        }
    }
}
