/*
 * Base for the NCO tests. open builds the mode for a device module in the host's order and keeps
 * its viewer, and the helpers read the model's selected initializer or drive a frequency field.
 */
package quatavo;

import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;

import javax.swing.JFormattedTextField;

/** Opens NCO1 as the host does, and reads what the tests look at. */
abstract class ModeFixture {

    Module module;
    Ncov1DefaultMode mode;
    Ncov1DefaultModeViewer viewer;

    void open(Module module) {
        this.module = module;
        mode = new Ncov1DefaultMode(module);
        mode.enableMode();
        mode.additionalActions();
        // The viewer is read only after enableMode and additionalActions have run.
        viewer = (Ncov1DefaultModeViewer) mode.getViewer();
    }

    DefaultModuleModel model() {
        return (DefaultModuleModel) mode.getDataModel();
    }

    Initializer selected() {
        return model().getSelectedInitializer();
    }

    double selectedFrequency(String setting) {
        // Settings are kept as text, so frequencies are parsed back to doubles.
        return Double.parseDouble(selected().getAdditionalSettingOption(setting));
    }

    static PCGManager host() {
        return PCGManager.getManager();
    }

    /** Types the text into the field and presses Enter. */
    static void type(JFormattedTextField field, String text) {
        field.setText(text);
        // postActionEvent runs the field's action listeners as Enter would, so the viewer sends
        // its event and getExtClock or getOutClock can commit the typed text.
        field.postActionEvent();
    }
}
