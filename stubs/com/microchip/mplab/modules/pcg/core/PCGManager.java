/*
 * Stand-in for the host's API: the host itself, one per program. It holds the device's pins, the
 * system clock and its listeners, and the list of modes to generate, and renders their templates.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PCGManager {

    public static final double SYSTEM_CLOCK_DEFAULT = 32000000;

    private static final PCGManager MANAGER = new PCGManager();

    private final Map<String, Pin> pins = new HashMap<String, Pin>();
    private final Map<Pin, Module> pinOwners = new HashMap<Pin, Module>();
    private final List<ModuleMode> listeners = new ArrayList<ModuleMode>();
    private final Set<ModuleMode> generateList = new LinkedHashSet<ModuleMode>();
    private double clockFrequency = SYSTEM_CLOCK_DEFAULT;

    public static PCGManager getManager() {
        return MANAGER;
    }

    /**
     * A new device is opened: one free pin for each function name, the default system clock, and
     * no listeners or modes to generate.
     */
    public void loadDevice(String... pinFunctions) {
        pins.clear();
        pinOwners.clear();
        listeners.clear();
        generateList.clear();
        clockFrequency = SYSTEM_CLOCK_DEFAULT;
        for (String function : pinFunctions) {
            pins.put(function, new Pin(function));
        }
    }

    /** True when the device has the function and its pin is free. */
    public boolean isPinAvailable(String function, Module module) {
        return pins.containsKey(function) && !pinOwners.containsKey(pins.get(function));
    }

    public Pin requestPin(String function, Module module) {
        Pin pin = pins.get(function);
        pinOwners.put(pin, module);
        return pin;
    }

    public void releasePin(Pin pin) {
        pinOwners.remove(pin);
    }

    public double getClockFrequency() {
        return clockFrequency;
    }

    /** The system clock changes: every listening mode hears "clockChanged". */
    public void setClockFrequency(double clockFrequency) {
        this.clockFrequency = clockFrequency;
        for (ModuleMode listener : new ArrayList<ModuleMode>(listeners)) {
            listener.pcgSettingChanged(new PCGEvent("clockChanged"));
        }
    }

    public void addPCGListener(ModuleMode mode) {
        listeners.add(mode);
    }

    public void removePCGListener(ModuleMode mode) {
        listeners.remove(mode);
    }

    public void addToGenerateList(ModuleMode mode) {
        generateList.add(mode);
    }

    public void removeFromGenerateList(ModuleMode mode) {
        generateList.remove(mode);
    }

    public Set<ModuleMode> getGenerateList() {
        return generateList;
    }

    /**
     * Renders the two templates of each mode on the generate list into folder, as nco1.c and
     * nco1.h for NCO1. Returns the errors, one for each mode that failed.
     */
    public List<String> generateCode(File folder) {
        List<String> errors = new ArrayList<String>();
        for (ModuleMode mode : new ArrayList<ModuleMode>(generateList)) {
            Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);
            configuration.setClassForTemplateLoading(mode.getClass(), "/");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("moduleName", mode.getModuleName());
            data.put("model", mode.getDataModel());
            String fileName = mode.getModuleName().toLowerCase();
            try {
                folder.mkdirs();
                render(configuration, mode.getCTemplate(), data, new File(folder, fileName + ".c"));
                render(configuration, mode.getHTemplate(), data, new File(folder, fileName + ".h"));
                mode.codeGenerationSuccessful();
            } catch (IOException | TemplateException e) {
                mode.codeGenerationFailed();
                errors.add(mode.getModuleName() + ": " + e.getMessage());
            }
        }
        return errors;
    }

    private void render(Configuration configuration, String template, Map<String, Object> data, File file)
            throws IOException, TemplateException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            configuration.getTemplate(template).process(data, out);
        }
    }
}
