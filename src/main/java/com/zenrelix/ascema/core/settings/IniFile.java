/*
 * Parses an ini file once, in the constructor, into a map from lower-cased sections to lower-cased
 * keys and their values. Lookups are answered from that map, with the caller's default when a
 * section or key is absent.
 */
package com.zenrelix.ascema.core.settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A plain ini file: [section] headers and key=value lines; lines starting with ';' or '#' are
 * comments. Section and key names are matched without regard to case.
 */
public class IniFile {

    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public IniFile(String path) throws IOException {
        // Every U+FEFF byte order mark is removed, not only a leading one, before the text is
        // split into lines.
        List<String> lines = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)
                .replace("\uFEFF", "").lines().toList();
        String section = "";
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).strip().toLowerCase(Locale.ROOT);
                continue;
            }
            int eq = line.indexOf('=');
            // eq > 0 drops lines without '=' and lines starting with it. The value keeps any later
            // '=' signs, so a=b=c maps a to b=c, and a repeated key keeps its last value.
            if (eq > 0) {
                String key = line.substring(0, eq).strip().toLowerCase(Locale.ROOT);
                sections.computeIfAbsent(section, s -> new HashMap<>()).put(key, line.substring(eq + 1).strip());
            }
        }
    }

    public String getString(String section, String key, String defaultValue) {
        Map<String, String> values = sections.get(section.toLowerCase(Locale.ROOT));
        if (values == null) {
            return defaultValue;
        }
        return values.getOrDefault(key.toLowerCase(Locale.ROOT), defaultValue);
    }
}
