/*
 * Stand-in for the host's API: a bit field of a register. A setting with options holds one of
 * them, whose index is its value; one without holds a number as text.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;
import java.util.List;

public class Setting {

    final String name;
    final String alias;
    private final int bit;
    private final int width;
    private final List<String> options;
    String option;

    public Setting(String name, String alias, int bit, int width, String... options) {
        this.name = name;
        this.alias = alias;
        this.bit = bit;
        this.width = width;
        this.options = Arrays.asList(options);
        this.option = options.length > 0 ? options[0] : "0";
    }

    public boolean containsOption(String text) {
        return options.contains(text);
    }

    public List<String> getOptions() {
        return options;
    }

    Setting copy() {
        return new Setting(name, alias, bit, width, options.toArray(new String[0]));
    }

    /** The setting's bits in its register. */
    int getValue() {
        int value = options.isEmpty() ? Integer.parseInt(option) : options.indexOf(option);
        return (value & ((1 << width) - 1)) << bit;
    }
}
