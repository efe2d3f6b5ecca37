/* Stand-in for the host's API: the base of a mode's viewer, a Swing panel that fires ViewerEvents. */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

public class ModeContainer extends JPanel {

    protected final List<ViewerEventListener> viewerListeners = new ArrayList<ViewerEventListener>();

    public void addViewerListener(ViewerEventListener listener) {
        viewerListeners.add(listener);
    }

    public void removeViewerListener(ViewerEventListener listener) {
        viewerListeners.remove(listener);
    }

    /** Tells every listener, in the order they were added. */
    protected void fireViewerEvent(String type, String property, Object value) {
        ViewerEvent event = new ViewerEvent(type, property, value);
        for (ViewerEventListener listener : new ArrayList<ViewerEventListener>(viewerListeners)) {
            listener.viewerChanged(event);
        }
    }
}
