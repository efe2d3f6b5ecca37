/* Stand-in for the host's API: what listens to a module it asked for. */
package com.microchip.mplab.modules.pcg.core.events;

public interface ModuleEventListener {

    void moduleChanged(ModuleEvent event);
}
