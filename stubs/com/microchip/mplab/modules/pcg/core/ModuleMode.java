/*
 * Stand-in for the host's API: the base of a mode. It keeps the module's alerts, interrupt sources
 * and requested modules, and puts the mode on the host's generate list.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class ModuleMode {

    protected Module moduleBase;
    private final String modeName;
    private final Map<Integer, String> alerts = new TreeMap<Integer, String>();
    private final Map<String, String[]> intSrcList = new LinkedHashMap<String, String[]>();
    private final Map<String, ModuleEventListener> requestedModules = new LinkedHashMap<String, ModuleEventListener>();

    public ModuleMode(Module moduleBase, String modeName) {
        this.moduleBase = moduleBase;
        this.modeName = modeName;
    }

    public abstract ModuleConfigurationModel getDataModel();

    /** Rebuilds the mode from a saved project; returns an error text, or null. */
    public abstract String reloadConfiguration(ReloadModuleData data);

    public abstract void pcgSettingChanged(PCGEvent event);

    public abstract String getCTemplate();

    public abstract String getHTemplate();

    public abstract void codeGenerationSuccessful();

    public abstract void codeGenerationFailed();

    public ModuleData getModuleData() {
        return moduleBase.getModuleData();
    }

    public String getModuleName() {
        return moduleBase.getModuleName();
    }

    public String getModeName() {
        return modeName;
    }

    public void reportAlert(int id, String message) {
        alerts.put(id, message);
    }

    public void removeAlert(int id) {
        alerts.remove(id);
    }

    /** The module's current alerts, in the order of their ids. */
    public Collection<String> getAlerts() {
        return alerts.values();
    }

    public void addToGenerateList() {
        PCGManager.getManager().addToGenerateList(this);
    }

    public void removeFromGenerateList() {
        PCGManager.getManager().removeFromGenerateList(this);
    }

    /** Asks the host to bring the module forward; one window has nothing to bring forward. */
    public void needsFocus() {
    }

    /** The model's interrupt choice follows the interrupt sources. */
    public void addToIntSrcList(String id, String displayName, String functionName) {
        intSrcList.put(id, new String[] {displayName, functionName});
        getDataModel().setUseInterrupt(true);
    }

    public void removeFromIntSrcList(String id) {
        intSrcList.remove(id);
        getDataModel().setUseInterrupt(!intSrcList.isEmpty());
    }

    public void removeAllInterrupts() {
        intSrcList.clear();
        getDataModel().setUseInterrupt(false);
    }

    /** Interrupt source id to its display name and function name. */
    public Map<String, String[]> getIntSrcList() {
        return intSrcList;
    }

    public boolean usesModule(String moduleName) {
        return requestedModules.containsKey(moduleName);
    }

    /** Asks for another module (in the given mode, or any when null); listener hears of its changes. */
    public void requestModule(String moduleName, String modeName, ModuleEventListener listener) {
        requestedModules.put(moduleName, listener);
    }

    public void releaseModule(String moduleName, ModuleEventListener listener) {
        requestedModules.remove(moduleName);
    }
}
