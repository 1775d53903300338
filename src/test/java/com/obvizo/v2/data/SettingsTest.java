/*
 * Checks Settings against the bundled file: "radio" is LIVE and drops its buffer when stopped, and
 * "podcasts" disables the notification player. Both the id "null" and a null id fall back to a
 * null type and false flags.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void sectionsAnswerFromTheSettingsFileAndUnknownIdsAreNotLive()
    {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("radio"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("podcasts"));
        for(String unknown : new String[]{"null", null})
        {
            assertNull(Settings.getGbsettingsSectionsType(unknown));
            assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(unknown));
            assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(unknown));
        }
    }
}
