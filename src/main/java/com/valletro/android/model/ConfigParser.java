/*
 * Splits the configuration text into a name/value map once, in the constructor. Both lookups and
 * the numbered news list are answered from that map, so later edits to the text aren't seen.
 */
package com.valletro.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the server configuration: one "Name=value" a line. The news links of the trading menu are
 * the lines "News1", "News2" and so on, each "title|url".
 */
public class ConfigParser {

    private final Map<String, String> values = new HashMap<String, String>();

    public ConfigParser(String config) {
        // Splits on LF or CRLF, then at the first '=' only, trimming both sides: " News1 = a|b=c "
        // stores News1 → "a|b=c". A line with no '=', or whose first character is '=', is dropped,
        // and a repeated name keeps its last value.
        for (String line : config.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Returns a value of the configuration.
     *
     * @param name the name
     * @return the value, or null if the configuration has none
     */
    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * Returns the news links of the configuration, from "News1" up to the first number missing.
     *
     * @return the links, in their order
     */
    public List<NewsLink> getNewsLinks() {
        List<NewsLink> links = new ArrayList<NewsLink>();
        // Stops at the first missing number: with News1, News2 and News4 present, News4 is never
        // read.
        for (int i = 1; values.containsKey("News" + i); i++) {
            String link = values.get("News" + i);
            int bar = link.indexOf('|');
            // A link with no '|', or with '|' first, is skipped but doesn't end the loop. "a|b|c"
            // gives title "a" and url "b|c".
            if (bar > 0) {
                links.add(new NewsLink(link.substring(0, bar), link.substring(bar + 1)));
            }
        }
        return links;
    }
}
