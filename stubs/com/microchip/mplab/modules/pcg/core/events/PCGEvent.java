/* Stand-in for the host's API: a change in the project, such as "clockChanged". */
package com.microchip.mplab.modules.pcg.core.events;

public class PCGEvent {

    private final String eventType;

    public PCGEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
