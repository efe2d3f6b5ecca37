/* Stand-in for the host's API: a pin of the device, given to the module that uses its function. */
package com.microchip.mplab.modules.pcg.core.elements;

public class Pin {

    public static final int OUTPUT = 0;
    public static final int INPUT = 1;

    private final String function;
    private String customName;
    private int direction = INPUT;
    private boolean digital;
    private boolean startingValue;
    private boolean wpuEnable;

    public Pin(String function) {
        this.function = function;
    }

    /** The function name, such as "NCO1" or "NCO1CLK". */
    public String getNameInUsingModule() {
        return function;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDigital(boolean digital) {
        this.digital = digital;
    }

    public void setStartingValue(boolean startingValue) {
        this.startingValue = startingValue;
    }

    public void setWpuEnable(boolean wpuEnable) {
        this.wpuEnable = wpuEnable;
    }
}
