/*
 * Answers per-section questions from the bundled gbsettings.json, whose "sections" array is parsed
 * on first use and then kept. getSection finds the object whose "id" matches and returns an empty
 * object when none does. As a result, unknown or null ids get a null type and false flags.
 */
package com.obvizo.v2.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from gbsettings.json, which ships with the app
 */
public class Settings
{
    /**
     * Filled once by getSection, which is synchronized, so concurrent first calls parse the file
     * only once.
     */
    private static JSONArray sSections;

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId)
    {
        // A missing type gives "", which names no enum constant, so the result is null; matching
        // is case-sensitive, so "live" also gives null.
        String type = getSection(sectionId).optString("type");
        for(SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values())
        {
            if(moduleType.name().equals(type)) return moduleType;
        }
        return null;
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId)
    {
        return getSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId)
    {
        return getSection(sectionId).optBoolean("livenobufferwhenstopped");
    }

    private static synchronized JSONObject getSection(String sectionId)
    {
        if(sSections == null)
        {
            // A missing resource gives a null stream, so the Scanner throws. Any failure becomes
            // IllegalStateException and leaves sSections null, so the next call tries again.
            try(InputStream in = Settings.class.getResourceAsStream("/gbsettings.json"))
            {
                // The "\A" delimiter makes the whole stream one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONArray("sections");
            }
            catch(Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        for(int i = 0; i < sSections.length(); i++)
        {
            JSONObject section = sSections.optJSONObject(i);
            // Entries that are not objects are skipped, and a null sectionId never equals a string
            // id.
            if(section != null && section.optString("id").equals(sectionId)) return section;
        }
        return new JSONObject();
    }
}
