/*
 * Works the viewer's controls as a user would, with a 16-bit NCO1 opened before each test. It
 * checks what the mode stores in the selected initializer, the labels it writes back, the pins it
 * takes from the host and the alerts it raises. In the FDC cases the numbers follow output = clock
 * × increment / 2^21, with Ton and Toff each half the output period.
 */
package quatavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quatavo.Ncov1DefaultMode.*;

import com.microchip.mplab.modules.pcg.core.Devices;
import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.PCGManager;

import org.junit.Before;
import org.junit.Test;

/** The viewer's controls as a user works them, with the mode listening. */
public class ViewerControlsTest extends ModeFixture {

    @Before
    public void openModule() {
        open(Devices.nco1With16BitIncrement());
    }

    @Test
    public void eachClockSourceGivesItsClock() {
        viewer.clockSourceBox.setSelectedItem(OPTION_CLOCK_FOSC);
        assertEquals(PCGManager.SYSTEM_CLOCK_DEFAULT, selectedFrequency(SETTING_NCO_CLOCK), 0);
        // On FOSC the two outputs are the system clock times 32767 and times 65535, over 2^21. Ton
        // of 1.00003 us is half of the 2.00006 us period, and the accumulator frequency is twice
        // the output.
        assertEquals(499984.74, selectedFrequency(SETTING_OUTPUT_CLOCK), 0.01);
        assertEquals(999984.74, selectedFrequency(SETTING_MAX_OUT_CLOCK), 0.01);
        assertEquals("32767", selected().getAdditionalSettingOption(SETTING_INCREMENT));
        assertEquals("1.00003 us", viewer.tonLabel.getText());
        assertEquals("999.97 kHz", selected().getAdditionalSettingOption(SETTING_ACCUMULATOR_FREQUENCY));

        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        assertEquals(SETTING_EXT_CLOCK_DEFAULT, selectedFrequency(SETTING_NCO_CLOCK), 0);
        assertFalse(host().isPinAvailable("NCO1CLK", module));
        // The external pin is taken, and the disabled pin box shows it.
        assertTrue(viewer.clockPinBox.isSelected());

        viewer.clockSourceBox.setSelectedItem("LC1OUT");
        assertTrue(mode.usesModule("CLC1"));
        // Moving to LC1OUT gives the NCO1CLK pin back and ties the mode to CLC1; HFINTOSC then
        // drops CLC1.
        assertTrue(host().isPinAvailable("NCO1CLK", module));
        viewer.clockSourceBox.setSelectedItem(OPTION_CLOCK_HFINTOSC);
        assertFalse(mode.usesModule("CLC1"));
        assertEquals(OPTION_CLOCK_HFINTOSC, selected().getOptionByAlias(SETTING_CLOCK_SRC));
    }

    @Test
    public void leavingAClcSourceStillSetsTheNewSourcesClock() {
        viewer.clockSourceBox.setSelectedItem("LC1OUT");
        viewer.clockSourceBox.setSelectedItem(OPTION_CLOCK_FOSC);
        // Leaving a CLC source must still set the new source's clock, whichever source follows.
        assertEquals(PCGManager.SYSTEM_CLOCK_DEFAULT, selectedFrequency(SETTING_NCO_CLOCK), 0);
        viewer.clockSourceBox.setSelectedItem("LC1OUT");
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        assertEquals(SETTING_EXT_CLOCK_DEFAULT, selectedFrequency(SETTING_NCO_CLOCK), 0);
    }

    @Test
    public void pinsTakenByAnotherModuleRaiseTheirAlerts() {
        Module other = new Module("CLC2", null);
        host().requestPin("NCO1CLK", other);
        host().requestPin("NCO1", other);
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        assertTrue(mode.getAlerts().contains("The NCOCLK pin is not available"));
        viewer.outputBox.doClick();
        assertTrue(mode.getAlerts().contains("The NCOOUT pin is not available"));
        // Another module took both pins first, so each choice raises its alert and the output box
        // is unchecked again.
        assertFalse(viewer.outputBox.isSelected());
    }

    @Test
    public void theExternalClockIsClampedToItsRange() {
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        type(viewer.extClockField, "30000000");
        // 30000000 is above the range and is cut to its maximum, which also becomes the NCO clock.
        // The output is that clock × 32767 / 2^21, and Ton is half of its 3.2001 us period.
        assertEquals(SETTING_MAX_EXT_CLOCK_DEFAULT, ((Number) viewer.extClockField.getValue()).doubleValue(), 0);
        assertEquals(SETTING_MAX_EXT_CLOCK_DEFAULT, selectedFrequency(SETTING_NCO_CLOCK), 0);
        assertEquals(312490.46, selectedFrequency(SETTING_OUTPUT_CLOCK), 0.01);
        assertEquals("1.60005 us", viewer.tonLabel.getText());
        type(viewer.extClockField, "100");
        // A value below the range goes to the minimum the same way.
        assertEquals(SETTING_MIN_EXT_CLOCK_DEFAULT, selectedFrequency(SETTING_EXTERNAL_CLOCK), 0);
    }

    @Test
    public void anOutputFrequencyGivesItsIncrement() {
        type(viewer.outClockField, "100000");
        assertEquals("13107", selected().getAdditionalSettingOption(SETTING_INCREMENT));
        // 13107 is 0x3333, so both bytes are 51. The 10 us period gives 5 us on and 5 us off, and
        // the accumulator runs at twice the output.
        assertEquals("51", selected().getOptionByAlias(SETTING_INCREMENT_HIGH));
        assertEquals("51", selected().getOptionByAlias(SETTING_INCREMENT_LOW));
        assertEquals("5.00000 us", viewer.tonLabel.getText());
        assertEquals("5.00000 us", viewer.toffLabel.getText());
        assertEquals("200.0 kHz", selected().getAdditionalSettingOption(SETTING_ACCUMULATOR_FREQUENCY));

        type(viewer.outClockField, "900000");
        assertEquals(SETTING_MAX_OUT_CLOCK_DEFAULT, ((Number) viewer.outClockField.getValue()).doubleValue(), 0.5);
        // Above the maximum, the field is reset to the maximum and the increment goes to 65535,
        // the largest value 16 bits hold.
        assertEquals("65535", selected().getAdditionalSettingOption(SETTING_INCREMENT));
        type(viewer.outClockField, "not a number");
        // Text that does not parse leaves the last value, so the increment stays.
        assertEquals("65535", selected().getAdditionalSettingOption(SETTING_INCREMENT));
    }

    @Test
    public void pfmModeTakesThePulseWidthAsTon() {
        viewer.modeBox.setSelectedItem(OPTION_PFM_MODE);
        assertEquals(OPTION_PFM_MODE, selected().getOptionByAlias(SETTING_PFMFDC_MODE));
        // In PFM the minimum is one increment step: 16000000 / 2^20 ≈ 15.26 Hz.
        assertEquals(15.26, selectedFrequency(SETTING_MIN_OUT_CLOCK), 0.01);
        // 62.5 ns is one period of the 16 MHz clock.
        assertEquals("62.5000 ns", viewer.tonLabel.getText());
        assertFalse(viewer.pfmWarning.isVisible());

        viewer.pulseWidthBox.setSelectedItem(OPTION_PFM_128CLK);
        assertEquals(OPTION_PFM_128CLK, selected().getOptionByAlias(SETTING_PFM_WIDTH));
        assertEquals("8.00000 us", viewer.tonLabel.getText());
        // 128 clocks make 8 us, longer than the 4 us period of the 250000 Hz output, so the
        // warning shows.
        assertTrue(viewer.pfmWarning.isVisible());
    }

    @Test
    public void enableOutputAndPolarityAreKeptInTheInitializer() {
        viewer.enableBox.doClick();
        assertEquals(OPTION_NCO_ON, selected().getAdditionalSettingOption(SETTING_NCO_ENABLE));
        viewer.polarityBox.setSelectedItem(OPTION_OUTPUT_ACTIVELO);
        assertEquals(OPTION_OUTPUT_ACTIVELO, selected().getOptionByAlias(SETTING_OUTPUT_POLARITY));

        viewer.outputBox.doClick();
        assertEquals(OPTION_OUTPUT_ENABLED, selected().getOptionByAlias(SETTING_OUTPUT_ENABLE));
        assertFalse(host().isPinAvailable("NCO1", module));
        assertTrue(mode.getAlerts().isEmpty());
        viewer.outputBox.doClick();
        assertTrue(host().isPinAvailable("NCO1", module));
        assertFalse(mode.getAlerts().isEmpty());

        // the pin stays while another initializer has its output on, whatever its enable says
        viewer.enableBox.doClick();
        viewer.outputBox.doClick();
        viewer.addButton.doClick();
        viewer.outputBox.doClick();
        viewer.outputBox.doClick();
        assertFalse(host().isPinAvailable("NCO1", module));
    }

    @Test
    public void theInterruptBoxAddsAndRemovesTheInterruptSource() {
        viewer.interruptBox.doClick();
        // The interrupt source key and the model's flag go on and off together.
        assertTrue(mode.getIntSrcList().containsKey(NCO_INTERRUPT));
        assertTrue(model().getUseInterrupt());
        viewer.interruptBox.doClick();
        assertFalse(mode.getIntSrcList().containsKey(NCO_INTERRUPT));
        assertFalse(model().getUseInterrupt());
    }
}
