/* Stand-in for the host's API: a register of the module and its settings. */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Register {

    private final String name;
    final List<Setting> settings;

    public Register(String name, Setting... settings) {
        this.name = name;
        this.settings = Arrays.asList(settings);
    }

    /** A fresh copy of the register and its settings, for one initializer. */
    public Register getRegisterInterface() {
        List<Setting> copies = new ArrayList<Setting>();
        for (Setting setting : settings) {
            copies.add(setting.copy());
        }
        return new Register(name, copies.toArray(new Setting[0]));
    }

    public String getName() {
        return name;
    }

    /** The value its settings' options give. */
    public int getValue() {
        int value = 0;
        for (Setting setting : settings) {
            value |= setting.getValue();
        }
        return value;
    }

    /** The setting of these registers with that alias (or name), or null where none has it. */
    static Setting findSetting(List<Register> registers, String key, boolean byAlias) {
        for (Register register : registers) {
            for (Setting setting : register.settings) {
                if ((byAlias ? setting.alias : setting.name).equals(key)) {
                    return setting;
                }
            }
        }
        return null;
    }
}
