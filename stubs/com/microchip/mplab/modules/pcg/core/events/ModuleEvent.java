/* Stand-in for the host's API: a change in a module that another module asked for. */
package com.microchip.mplab.modules.pcg.core.events;

public class ModuleEvent {
}
