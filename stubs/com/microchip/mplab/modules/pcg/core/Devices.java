/*
 * Stand-in for the host's API: the host data of NCO1 on two devices. Opening one loads its pins,
 * NCO1 (output) and NCO1CLK (clock input), into the PCGManager.
 */
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Devices {

    private static final String[] ENABLE = {"disabled", "enabled"};

    private Devices() {
    }

    /** NCO1 with a 16-bit increment and an output enable. */
    public static Module nco1With16BitIncrement() {
        return nco1(new Setting("N1OE", "NOE", 6, 1, ENABLE),
                new Register("NCO1INCH", new Setting("NCO1INCH", "NCOINCH", 0, 8)),
                new Register("NCO1INCL", new Setting("NCO1INCL", "NCOINCL", 0, 8)));
    }

    /** NCO1 with a 20-bit increment and no output enable. */
    public static Module nco1With20BitIncrement() {
        return nco1(null,
                new Register("NCO1INCU", new Setting("NCO1INCU", "NCOINCU", 0, 4)),
                new Register("NCO1INCH", new Setting("NCO1INCH", "NCOINCH", 0, 8)),
                new Register("NCO1INCL", new Setting("NCO1INCL", "NCOINCL", 0, 8)));
    }

    private static Module nco1(Setting outputEnable, Register... increment) {
        PCGManager.getManager().loadDevice("NCO1", "NCO1CLK");
        Setting enable = new Setting("N1EN", "NEN", 7, 1, ENABLE);
        Setting output = new Setting("N1OUT", "NOUT", 5, 1, "out_lo", "out_hi");
        Setting polarity = new Setting("N1POL", "NPOL", 4, 1, "active_hi", "active_lo");
        Setting mode = new Setting("N1PFM", "NPFM", 0, 1, "FDC_mode", "PFM_mode");
        Register control = outputEnable == null
                ? new Register("NCO1CON", enable, output, polarity, mode)
                : new Register("NCO1CON", enable, outputEnable, output, polarity, mode);
        Register clock = new Register("NCO1CLK",
                new Setting("N1PWS", "NPWS", 5, 3, "1_clk", "2_clk", "4_clk", "8_clk", "16_clk", "32_clk", "64_clk", "128_clk"),
                new Setting("N1CKS", "NCKS", 0, 2, "HFINTOSC_16MHz", "FOSC", "LC1OUT", "NCO1CLK"));
        List<Register> registers = new ArrayList<Register>(Arrays.asList(control, clock));
        Collections.addAll(registers, increment);
        return new Module("NCO1", new ModuleData(registers));
    }
}
