/*
 * Holds a settings file in memory as sections of key-value pairs, kept in insertion order so save
 * writes them in the order they were read or first set. The constructor reads the file once; after
 * that, getValue, the setValue forms and save work only on the maps, so nothing reaches disk until
 * save is called. Setting a key in an unknown section creates that section.
 */
package app.config;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings file made of [sections] holding key=value lines. A missing key reads as null, a key
 * with nothing after the '=' as "". Booleans are stored as "1" and "0".
 */
public final class IniFile {
    /**
     * Section name to its keys; the outer and inner maps are both LinkedHashMaps, which keeps the
     * file order on save.
     */
    private Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Reads the whole file; lines starting with ';' or '#' are comments.
     */
    public IniFile(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // A bracketed line opens or reopens a section, so a section name that appears
                // twice merges into the one already held.
                section = getSection(line.substring(1, line.length() - 1));
            } else if (section != null && line.indexOf('=') > 0) {
                // The line is split at its first '=', so "url=a=b" stores key "url" with value
                // "a=b"; a later line with the same key replaces the earlier value. Lines before
                // any section, and lines starting with '=', are skipped.
                section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        reader.close();
    }

    private Map<String, String> getSection(String name) {
        Map<String, String> section = sections.get(name);
        if (section == null) {
            section = new LinkedHashMap<String, String>();
            sections.put(name, section);
        }
        return section;
    }

    public String getValue(String section, String key) {
        Map<String, String> keys = sections.get(section);
        return keys == null ? null : keys.get(key);
    }

    public void setValue(String section, String key, String value) {
        getSection(section).put(key, value);
    }

    public void setValue(String section, String key, int value) {
        setValue(section, key, Integer.toString(value));
    }

    public void setValue(String section, String key, boolean value) {
        setValue(section, key, value ? "1" : "0");
    }

    /**
     * Rewrites the whole file with every section held, the header first as a comment line.
     */
    public void save(String path, String header) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(path));
        // The leading ';' makes the header a comment, so reading the file again skips it; comment
        // lines read from the file are not held, so they are not written back.
        writer.println(";" + header);
        for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
            writer.println("[" + section.getKey() + "]");
            for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                writer.println(entry.getKey() + "=" + entry.getValue());
            }
        }
        writer.close();
    }
}
