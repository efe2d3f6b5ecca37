/*
 * Stand-in for the host's API: one named set of register values of a module, with the mode's own
 * additional settings beside them.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Initializer {

    private String name;
    private String comment = "";
    private final List<Register> registers = new ArrayList<Register>();
    final Map<String, String> additionalSettings = new LinkedHashMap<String, String>();

    public Initializer(String name) {
        this.name = name;
    }

    /** base, or base followed by the first number that no initializer's name has. */
    public static String getInitializerUniqueName(String base, List<Initializer> initializers) {
        String unique = base;
        for (int number = 1; hasName(initializers, unique); number++) {
            unique = base + number;
        }
        return unique;
    }

    private static boolean hasName(List<Initializer> initializers, String name) {
        for (Initializer initializer : initializers) {
            if (initializer.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void add(Register register) {
        registers.add(register);
    }

    public List<Register> getRegisters() {
        return registers;
    }

    public void setOption(String settingName, String option) {
        setOption(Register.findSetting(registers, settingName, false), option);
    }

    /** Does nothing where the device lacks the alias. */
    public void setOptionByAlias(String alias, String option) {
        setOption(Register.findSetting(registers, alias, true), option);
    }

    private void setOption(Setting setting, String option) {
        if (setting != null) {
            setting.option = option;
        }
    }

    /** The option, or null where the device lacks the alias. */
    public String getOptionByAlias(String alias) {
        Setting setting = Register.findSetting(registers, alias, true);
        return setting == null ? null : setting.option;
    }

    public void setAdditionalSetting(String settingName, String option) {
        additionalSettings.put(settingName, option);
    }

    /** The option, or null while it is unset. */
    public String getAdditionalSettingOption(String settingName) {
        return additionalSettings.get(settingName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
