/*
 * Each test opens NCO1 with a 16-bit increment and then drives it as the host would: adding,
 * renaming and removing initializers, changing the system clock, moving pins through pinAllocated
 * and pinDeallocated, saving and reopening, and cleaning up. Results are checked in the model's
 * initializers, the host's pin table, generate list and interrupt sources, the mode's alerts and
 * the viewer's controls. otherModule plays another module that takes NCO1 or NCO1CLK away.
 */
package quatavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quatavo.Ncov1DefaultMode.*;

import com.microchip.mplab.modules.pcg.core.Devices;
import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The mode as the host opens, drives, saves and closes it. */
public class ModeLifecycleTest extends ModeFixture {

    /**
     * Alerts are matched by their exact text in mode.getAlerts.
     */
    private static final String NCOCLK_NOT_AVAILABLE = "The NCOCLK pin is not available";
    private static final String NCOOUT_NOT_SELECTED = "The NCOOUT pin is not selected. Please enable the NCO Output checkbox below or select the pin in the Pin Manager window.";

    private final Module otherModule = new Module("CLC2", null);

    @Before
    public void openModule() {
        open(Devices.nco1With16BitIncrement());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Initializer initializer : model().getInitializers()) {
            names.add(initializer.getName());
        }
        return names;
    }

    @Test
    public void openingGivesTheDefaultInitializer() {
        assertEquals("[InitializerDefault]", names().toString());
        assertEquals(OPTION_CLOCK_HFINTOSC, selected().getOptionByAlias(SETTING_CLOCK_SRC));
        assertEquals(250000, selectedFrequency(SETTING_OUTPUT_CLOCK), 0);
        // 32767 splits into high byte 127 and low byte 255, since 127 × 256 + 255 = 32767.
        assertEquals("32767", selected().getAdditionalSettingOption(SETTING_INCREMENT));
        assertEquals("127", selected().getOptionByAlias(SETTING_INCREMENT_HIGH));
        assertEquals("255", selected().getOptionByAlias(SETTING_INCREMENT_LOW));
        // At 250000 Hz the period is 4 us, split evenly into 2 us on and 2 us off.
        assertEquals("2.0 us", viewer.tonLabel.getText());
        assertEquals("2.0 us", viewer.toffLabel.getText());
        assertEquals("32767", viewer.incrementLabel.getText());
        // the output is off, so no pin is taken, and the alert asks for the output pin
        assertTrue(host().isPinAvailable("NCO1", module));
        assertTrue(host().isPinAvailable("NCO1CLK", module));
        assertTrue(mode.getAlerts().contains(NCOOUT_NOT_SELECTED));
        assertTrue(host().getGenerateList().contains(mode));
    }

    @Test
    public void initializersAreAddedRenamedSelectedAndRemoved() {
        viewer.addButton.doClick();
        viewer.addButton.doClick();
        // New initializers get a number suffix from the second one on, and each added initializer
        // becomes the selected one.
        assertEquals("[InitializerDefault, InitializerNew, InitializerNew1]", names().toString());
        assertEquals(2, model().getSelectedInitializerIndex());

        viewer.nameField.setText("Fast");
        viewer.nameField.postActionEvent();
        viewer.commentField.setText("fast output");
        viewer.commentField.postActionEvent();
        assertEquals("Fast", viewer.initializerNames.get(2));
        assertEquals("fast output", selected().getComment());

        viewer.initializerList.setSelectedIndex(0);
        assertEquals("InitializerDefault", viewer.nameField.getText());
        viewer.removeButton.doClick();
        assertEquals("[InitializerNew, Fast]", names().toString());
        // Removing the first initializer leaves the next one selected and shown in the form.
        assertEquals("InitializerNew", viewer.nameField.getText());
    }

    @Test
    public void removingAnInitializerKeepsThePinsAnotherNeeds() {
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        viewer.outputBox.doClick();
        viewer.addButton.doClick();
        // The removed initializer is the new, selected one. The first still uses both pins, so
        // they stay taken.
        viewer.removeButton.doClick();
        assertFalse(host().isPinAvailable("NCO1CLK", module));
        assertFalse(host().isPinAvailable("NCO1", module));

        viewer.addButton.doClick();
        viewer.initializerList.setSelectedIndex(0);
        // The one left uses neither pin, so both pins are released, and Remove is disabled with a
        // single initializer.
        viewer.removeButton.doClick();
        assertTrue(host().isPinAvailable("NCO1CLK", module));
        assertTrue(host().isPinAvailable("NCO1", module));
        assertFalse(viewer.removeButton.isEnabled());
    }

    @Test
    public void aSystemClockChangeRecomputesTheInitializersOnFosc() {
        viewer.clockSourceBox.setSelectedItem(OPTION_CLOCK_FOSC);
        host().setClockFrequency(8000000);
        assertEquals(8000000, selectedFrequency(SETTING_NCO_CLOCK), 0);
        // 8000000 × 32767 / 2^21 ≈ 124996.19 Hz, and half of its 8.00024 us period gives the
        // 4.00012 us Ton.
        assertEquals(124996.19, selectedFrequency(SETTING_OUTPUT_CLOCK), 0.01);
        assertEquals("4.00012 us", viewer.tonLabel.getText());
    }

    @Test
    public void theClockChangeRecomputesEachFoscInitializerNotTheSelectedOne() {
        viewer.clockSourceBox.setSelectedItem(OPTION_CLOCK_FOSC);
        viewer.addButton.doClick();
        host().setClockFrequency(8000000);
        Initializer onFosc = model().getInitializers().get(0);
        Initializer onHfintosc = model().getInitializers().get(1);
        assertEquals(8000000, Double.parseDouble(onFosc.getAdditionalSettingOption(SETTING_NCO_CLOCK)), 0);
        // The added initializer keeps the default HFINTOSC source, so its clock stays at 16000000.
        assertEquals(16000000, Double.parseDouble(onHfintosc.getAdditionalSettingOption(SETTING_NCO_CLOCK)), 0);
        assertEquals("InitializerDefault", viewer.nameField.getText());
    }

    @Test
    public void thePinManagerGivesAndTakesThePins() {
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        viewer.outputBox.doClick();

        Pin clockPin = host().requestPin("NCO1CLK", otherModule);
        // The pin was requested by otherModule and then reported lost. The box unchecks and the
        // alert appears, and giving the pin back reverses both.
        mode.pinDeallocated(clockPin);
        assertTrue(mode.getAlerts().contains(NCOCLK_NOT_AVAILABLE));
        assertFalse(viewer.clockPinBox.isSelected());
        mode.pinAllocated(host().requestPin("NCO1CLK", module));
        assertFalse(mode.getAlerts().contains(NCOCLK_NOT_AVAILABLE));
        assertTrue(viewer.clockPinBox.isSelected());

        Pin outputPin = host().requestPin("NCO1", otherModule);
        mode.pinDeallocated(outputPin);
        assertTrue(mode.getAlerts().contains(NCOOUT_NOT_SELECTED));
        assertFalse(viewer.outputBox.isSelected());
        mode.pinAllocated(host().requestPin("NCO1", module));
        assertFalse(mode.getAlerts().contains(NCOOUT_NOT_SELECTED));
        assertTrue(viewer.outputBox.isSelected());
    }

    /**
     * What the host does when the project is saved, closed and opened again; meanwhile another
     * module may take pins.
     */
    private void saveAndReopen(String... pinsTakenMeanwhile) {
        // The save is taken before cleanUp releases the pins, so otherModule can request
        // pinsTakenMeanwhile as if another module took them while the project was closed. The new
        // mode reloads before enableMode, and unlike open, no additionalActions call is made.
        SaveConfigurationData saved = mode.getSaveConfiguration();
        mode.cleanUp();
        for (String pin : pinsTakenMeanwhile) {
            host().requestPin(pin, otherModule);
        }
        mode = new Ncov1DefaultMode(module);
        mode.reloadConfiguration(new ReloadModuleData(saved));
        mode.enableMode();
        viewer = (Ncov1DefaultModeViewer) mode.getViewer();
    }

    @Test
    public void aSavedConfigurationOpensAgain() {
        viewer.outputBox.doClick();
        viewer.enableBox.doClick();
        viewer.interruptBox.doClick();
        viewer.addButton.doClick();
        // This source is set on the added initializer, which is selected; the clicks above went to
        // the default one.
        viewer.clockSourceBox.setSelectedItem("LC1OUT");

        saveAndReopen();
        assertEquals("[InitializerDefault, InitializerNew]", names().toString());
        Initializer first = model().getInitializers().get(0);
        assertEquals(OPTION_NCO_ON, first.getAdditionalSettingOption(SETTING_NCO_ENABLE));
        assertEquals(OPTION_OUTPUT_ENABLED, first.getOptionByAlias(SETTING_OUTPUT_ENABLE));
        assertEquals("LC1OUT", model().getInitializers().get(1).getOptionByAlias(SETTING_CLOCK_SRC));
        assertTrue(model().getUseInterrupt());
        assertTrue(viewer.interruptBox.isSelected());
        assertFalse(host().isPinAvailable("NCO1", module));
        // The LC1OUT source ties the mode to the CLC1 module.
        assertTrue(mode.usesModule("CLC1"));
    }

    @Test
    public void aSavedClockPinThatIsTakenRaisesItsAlert() {
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        saveAndReopen("NCO1CLK");
        assertTrue(mode.getAlerts().contains(NCOCLK_NOT_AVAILABLE));
    }

    @Test
    public void aTypedOutputIsClampedToTheSelectedInitializersRange() {
        viewer.addButton.doClick();
        saveAndReopen();
        type(viewer.outClockField, "100000");
        // 100000 × 2^21 / 16000000 ≈ 13107.2, stored as 13107.
        assertEquals(100000, selectedFrequency(SETTING_OUTPUT_CLOCK), 0);
        assertEquals("13107", selected().getAdditionalSettingOption(SETTING_INCREMENT));

        // a PFM initializer's range reaches 999985 Hz, the default one's only 499992 Hz
        viewer.initializerList.setSelectedIndex(1);
        viewer.modeBox.setSelectedItem(OPTION_PFM_MODE);
        viewer.initializerList.setSelectedIndex(0);
        // The PFM change was made on the second initializer. The first keeps its own lower
        // maximum, so 900000 is cut to it.
        type(viewer.outClockField, "900000");
        assertEquals(SETTING_MAX_OUT_CLOCK_DEFAULT, selectedFrequency(SETTING_OUTPUT_CLOCK), 0);
    }

    @Test
    public void cleanUpReleasesTheViewerPinsClockAndInterrupts() {
        viewer.clockSourceBox.setSelectedItem("NCO1CLK");
        viewer.outputBox.doClick();
        viewer.interruptBox.doClick();
        // Generation is marked done first, taking the mode off the generate list it joined on
        // opening, so the last check shows only what the clock change does.
        mode.codeGenerationSuccessful();
        mode.cleanUp();
        assertNull(mode.getViewer());
        assertTrue(host().isPinAvailable("NCO1CLK", module));
        assertTrue(host().isPinAvailable("NCO1", module));
        assertTrue(mode.getIntSrcList().isEmpty());
        assertFalse(model().getUseInterrupt());
        // no longer listening: a clock change does not queue generation
        host().setClockFrequency(8000000);
        assertFalse(host().getGenerateList().contains(mode));
    }
}
