/* Stand-in for the host's API: the registers of a module on the device. */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Iterator;
import java.util.List;

public class ModuleData {

    private final List<Register> registers;

    public ModuleData(List<Register> registers) {
        this.registers = registers;
    }

    public boolean containsSettingByAlias(String alias) {
        return getSettingByAlias(alias) != null;
    }

    /** The setting with that alias, or null where the device lacks it. */
    public Setting getSettingByAlias(String alias) {
        return Register.findSetting(registers, alias, true);
    }

    public Iterator<Register> getRegistersIterator() {
        return registers.iterator();
    }
}
