/* Stand-in for the host's API: a mode's data, which the host hands to its templates. */
package com.microchip.mplab.modules.pcg.core.models;

public interface ModuleConfigurationModel {

    boolean getUseInterrupt();

    /** Set by the mode's interrupt sources (see ModuleMode). */
    void setUseInterrupt(boolean useInterrupt);
}
