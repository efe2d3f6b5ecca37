/* Stand-in for the host's API: what listens to a mode's viewer. */
package com.microchip.mplab.modules.pcg.core.events;

public interface ViewerEventListener {

    void viewerChanged(ViewerEvent event);
}
