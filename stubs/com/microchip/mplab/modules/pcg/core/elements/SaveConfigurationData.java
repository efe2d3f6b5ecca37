/*
 * Stand-in for the host's API: what a mode saves with the project. The initializers are copied
 * when it is made, as the host would write them to the project file.
 */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveConfigurationData {

    final List<ReloadModuleData.ReloadedInitializer> initializers = new ArrayList<ReloadModuleData.ReloadedInitializer>();
    final List<ReloadModuleData.ReloadedPin> usedPins = new ArrayList<ReloadModuleData.ReloadedPin>();
    final Map<String, String> settings = new LinkedHashMap<String, String>();

    public SaveConfigurationData(List<Initializer> initializers) {
        for (Initializer initializer : initializers) {
            this.initializers.add(new ReloadModuleData.ReloadedInitializer(initializer));
        }
    }

    /** Saves the pin's function; locked asks the host to keep the pin where it is. */
    public void addUsedPin(Pin pin, boolean locked) {
        usedPins.add(new ReloadModuleData.ReloadedPin(pin.getNameInUsingModule()));
    }

    public void addSetting(String name, String value) {
        settings.put(name, value);
    }
}
