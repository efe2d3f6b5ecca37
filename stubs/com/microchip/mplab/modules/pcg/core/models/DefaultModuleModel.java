/* Stand-in for the host's API: a module's initializers, the selected one, and its interrupt choice. */
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.ArrayList;
import java.util.List;

public class DefaultModuleModel implements ModuleConfigurationModel {

    private final String instanceNumber;
    private final List<Initializer> initializers = new ArrayList<Initializer>();
    private int selectedInitializer = -1;
    private boolean useInterrupt;

    /** type names the kind of module ("NCO"); the initializers do not depend on it. */
    public DefaultModuleModel(String type, String instanceNumber) {
        this(instanceNumber);
    }

    public DefaultModuleModel(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public void addInitializer(Initializer initializer) {
        initializers.add(initializer);
    }

    public List<Initializer> getInitializers() {
        return initializers;
    }

    public void setSelectedInitializer(int index) {
        selectedInitializer = index;
    }

    public int getSelectedInitializerIndex() {
        return selectedInitializer;
    }

    public Initializer getSelectedInitializer() {
        return initializers.get(selectedInitializer);
    }

    /** The one after it is selected, or the new last one. */
    public void removeSelectedInitializer() {
        initializers.remove(selectedInitializer);
        selectedInitializer = Math.min(selectedInitializer, initializers.size() - 1);
    }

    public void setSelectedInitializerName(String name) {
        getSelectedInitializer().setName(name);
    }

    public void setSelectedInitializerComment(String comment) {
        getSelectedInitializer().setComment(comment);
    }

    public void updateSelectedInitializerByAlias(String alias, String option) {
        getSelectedInitializer().setOptionByAlias(alias, option);
    }

    /** An initializer uses the text when its option contains it. */
    public boolean anyInitializerUsesByAlias(String alias, String text) {
        return anyInitializerUses(-1, alias, text);
    }

    public boolean anyInitializerExceptSelectedUsesByAlias(String alias, String text) {
        return anyInitializerUses(selectedInitializer, alias, text);
    }

    private boolean anyInitializerUses(int except, String alias, String text) {
        for (int i = 0; i < initializers.size(); i++) {
            Initializer initializer = initializers.get(i);
            String option = initializer.getOptionByAlias(alias);
            if (i != except && option != null && option.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getUseInterrupt() {
        return useInterrupt;
    }

    @Override
    public void setUseInterrupt(boolean useInterrupt) {
        this.useInterrupt = useInterrupt;
    }

    /** The module is closed: its initializers go. */
    public void cleanUp() {
        initializers.clear();
        selectedInitializer = -1;
    }
}
