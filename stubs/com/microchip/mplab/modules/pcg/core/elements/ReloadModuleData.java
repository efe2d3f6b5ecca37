/* Stand-in for the host's API: what the host hands back to a mode when a saved project opens. */
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReloadModuleData {

    private final SaveConfigurationData saved;

    public ReloadModuleData(SaveConfigurationData saved) {
        this.saved = saved;
    }

    public Iterator<ReloadedInitializer> getInitializersIterator() {
        return saved.initializers.iterator();
    }

    /** A setting saved beside the initializers, or null. */
    public String getOtherSettingOption(String name) {
        return saved.settings.get(name);
    }

    public Iterator<ReloadedPin> getReloadedPinsIterator() {
        return saved.usedPins.iterator();
    }

    /** A saved initializer: its options by setting name and its additional settings. */
    public static class ReloadedInitializer {

        private final String name;
        private final String comment;
        private final Map<String, String> options = new LinkedHashMap<String, String>();
        private final Map<String, String> additionalSettings;

        ReloadedInitializer(Initializer initializer) {
            name = initializer.getName();
            comment = initializer.getComment();
            for (Register register : initializer.getRegisters()) {
                for (Setting setting : register.settings) {
                    options.put(setting.name, setting.option);
                }
            }
            additionalSettings = new LinkedHashMap<String, String>(initializer.additionalSettings);
        }

        public String getName() {
            return name;
        }

        public String getComment() {
            return comment;
        }

        public Iterator<String> getSettings() {
            return options.keySet().iterator();
        }

        public String getOption(String settingName) {
            return options.get(settingName);
        }

        public Iterator<String> getAdditionalSettings() {
            return additionalSettings.keySet().iterator();
        }

        public String getAdditionalSetting(String settingName) {
            return additionalSettings.get(settingName);
        }
    }

    /** A saved pin, by its function name. */
    public static class ReloadedPin {

        private final String function;

        ReloadedPin(String function) {
            this.function = function;
        }

        public String getFunction() {
            return function;
        }
    }
}
