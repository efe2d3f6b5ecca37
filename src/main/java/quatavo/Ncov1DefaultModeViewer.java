/*
 * Shows the NCO initializers in a list beside a form of controls for the selected one, and passes
 * each user edit to the mode through fire as a viewer event of type ACTION or SETTING. The mode
 * writes back through displayCurrentInitializerSettings and the single setters.
 * displayCurrentInitializerSettings and the rename step set the filling flag, so combo box and
 * list selections made by code are not sent back as edits. After each event, fire re-reads the
 * selected initializer's NCO clock from the initializers list. getExtClock and getOutClock return
 * the numbers typed in the two frequency fields.
 */
package quatavo;

import static quatavo.Ncov1DefaultMode.*;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.Setting;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The NCO mode's viewer. Each control fires the ViewerEvent that Ncov1DefaultMode handles; the mode
 * fills the controls back through displayCurrentInitializerSettings and the setters, which fire
 * nothing.
 */
public class Ncov1DefaultModeViewer extends ModeContainer {

    /**
     * These are the two event types that fire passes on; each listener in the constructor fixes
     * which one its control uses.
     */
    private static final String ACTION = "action";
    private static final String SETTING = "setting";

    /**
     * This is the list passed to the constructor, held by reference rather than copied, so
     * showInitializers and fire see whatever it holds when they run.
     */
    private final List<Initializer> initializers;
    /**
     * Shows at most two decimals with grouping, e.g. 16000000 becomes 16,000,000 and 15.2588
     * becomes 15.26. It is also the parser of both frequency fields, so typed grouping commas are
     * accepted.
     */
    private final DecimalFormat hzFormat = new DecimalFormat("#,##0.##");
    /** Set while the mode fills the controls, so that filling fires no events. */
    private boolean filling;
    /**
     * Both ends are kept because each setter redraws the whole range label from the pair.
     */
    private double minOutFrequency;
    private double maxOutFrequency;

    /**
     * Left package-private so the tests can click and read the controls directly.
     */
    final DefaultListModel<String> initializerNames = new DefaultListModel<String>();
    final JList<String> initializerList = new JList<String>(initializerNames);
    final JButton addButton = new JButton("Add");
    final JButton removeButton = new JButton("Remove");
    final JTextField nameField = new JTextField(12);
    final JTextField commentField = new JTextField(12);
    final JCheckBox enableBox = new JCheckBox("Enable NCO");
    final JCheckBox interruptBox = new JCheckBox("Enable NCO interrupt");
    final JCheckBox outputBox = new JCheckBox("NCO Output");
    final JComboBox<String> polarityBox = new JComboBox<String>(new String[] {OPTION_OUTPUT_ACTIVEHI, OPTION_OUTPUT_ACTIVELO});
    final JComboBox<String> modeBox = new JComboBox<String>(new String[] {OPTION_FDC_MODE, OPTION_PFM_MODE});
    /**
     * Built in the constructor from the device's settings, so their options vary by device.
     */
    final JComboBox<String> pulseWidthBox;
    final JComboBox<String> clockSourceBox;
    final JFormattedTextField extClockField = new JFormattedTextField(hzFormat);
    final JFormattedTextField outClockField = new JFormattedTextField(hzFormat);
    private final JLabel ncoClockLabel = new JLabel();
    private final JLabel extRangeLabel = new JLabel();
    private final JLabel outRangeLabel = new JLabel();
    final JLabel tonLabel = new JLabel();
    final JLabel toffLabel = new JLabel();
    final JLabel incrementLabel = new JLabel();
    private final JLabel accumulatorLabel = new JLabel();
    /**
     * Disabled in the constructor, so only enableNCOCLK changes its check mark.
     */
    final JCheckBox clockPinBox;
    final JLabel pfmWarning = new JLabel("The pulse is longer than the output period");

    /**
     * The pulse widths and clock sources are the options of the device's NPWS and NCKS settings.
     * The NCO Output box is shown only where the device has NOE.
     */
    public Ncov1DefaultModeViewer(List<Initializer> initializers, String instanceNumber, Setting pulseWidths,
            Setting clockSources, boolean useInterrupt, boolean hasNOE) {
        this.initializers = initializers;
        pulseWidthBox = new JComboBox<String>(pulseWidths.getOptions().toArray(new String[0]));
        clockSourceBox = new JComboBox<String>(clockSources.getOptions().toArray(new String[0]));
        clockPinBox = new JCheckBox("NCO" + instanceNumber + "CLK pin");
        clockPinBox.setEnabled(false);
        interruptBox.setSelected(useInterrupt);
        pfmWarning.setVisible(false);

        // clear() in showInitializers leaves no selection, which arrives here as index -1. That
        // event and the adjusting events of a mouse drag are dropped, so only a settled, real
        // selection is sent.
        initializerList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && initializerList.getSelectedIndex() >= 0) {
                fire(ACTION, "initializerChanged", initializerList.getSelectedIndex());
            }
        });
        addButton.addActionListener(e -> fire(ACTION, "addInitializer", null));
        removeButton.addActionListener(e -> fire(ACTION, "removeInit", null));
        nameField.addActionListener(e -> {
            fire(ACTION, "initializerNameChanged", nameField.getText());
            // Rebuilding the list selects the same row again, which would fire initializerChanged.
            // filling keeps that quiet, and it is set only after the rename has gone out.
            filling = true;
            showInitializers(initializerList.getSelectedIndex());
            filling = false;
        });
        commentField.addActionListener(e -> fire(ACTION, "initializerComment", commentField.getText()));
        // The enable box goes out as an ACTION event, while the interrupt and output boxes go out
        // as SETTING events.
        enableBox.addActionListener(e -> fire(ACTION, SETTING_NCO_ENABLE, enabledOption(enableBox)));
        interruptBox.addActionListener(e -> fire(SETTING, SETTING_NCO_INTERRUPT, enabledOption(interruptBox)));
        outputBox.addActionListener(e -> fire(SETTING, SETTING_OUTPUT_ENABLE, enabledOption(outputBox)));
        fireOnSelection(polarityBox, SETTING_OUTPUT_POLARITY);
        fireOnSelection(modeBox, SETTING_PFMFDC_MODE);
        fireOnSelection(pulseWidthBox, SETTING_PFM_WIDTH);
        fireOnSelection(clockSourceBox, SETTING_CLOCK_SRC);
        // These events carry no value; getExtClock and getOutClock are the viewer's way to read
        // the typed number.
        extClockField.addActionListener(e -> fire(ACTION, SETTING_EXTERNAL_CLOCK, null));
        outClockField.addActionListener(e -> fire(ACTION, SETTING_OUTPUT_CLOCK, null));

        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        JPanel initializerPanel = new JPanel(new BorderLayout());
        initializerPanel.add(new JScrollPane(initializerList), BorderLayout.CENTER);
        initializerPanel.add(buttons, BorderLayout.SOUTH);

        // Zero rows lets the grid grow to any number of two-column rows. row adds a label then a
        // control, so an empty label keeps each control in the right column, and the call order is
        // the row order.
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 2));
        row(form, "Initializer name", nameField);
        row(form, "Comment", commentField);
        row(form, "", enableBox);
        row(form, "", interruptBox);
        // Without NOE the output box is still built and kept, only not shown.
        if (hasNOE) {
            row(form, "", outputBox);
        }
        row(form, "Polarity", polarityBox);
        row(form, "Mode", modeBox);
        row(form, "Pulse width", pulseWidthBox);
        row(form, "Clock source", clockSourceBox);
        row(form, "NCO clock", ncoClockLabel);
        row(form, "External clock (Hz)", extClockField);
        row(form, "External clock range", extRangeLabel);
        row(form, "", clockPinBox);
        row(form, "Output frequency (Hz)", outClockField);
        row(form, "Output range", outRangeLabel);
        row(form, "Ton", tonLabel);
        row(form, "Toff", toffLabel);
        row(form, "Increment", incrementLabel);
        row(form, "Accumulator frequency", accumulatorLabel);
        row(form, "", pfmWarning);

        setLayout(new BorderLayout(8, 8));
        add(initializerPanel, BorderLayout.WEST);
        add(form, BorderLayout.CENTER);
    }

    private static void row(JPanel form, String label, JComponent control) {
        form.add(new JLabel(label));
        form.add(control);
    }

    /**
     * JComboBox fires its action listeners for setSelectedItem called by code too, not only for
     * user picks, which is why filling matters when the mode fills these boxes.
     */
    private void fireOnSelection(JComboBox<String> box, String property) {
        box.addActionListener(e -> fire(SETTING, property, box.getSelectedItem()));
    }

    /** NEN, NOE and the interrupt all take "enabled" or "disabled". */
    private static String enabledOption(JCheckBox box) {
        return box.isSelected() ? OPTION_OUTPUT_ENABLED : OPTION_OUTPUT_DISABLED;
    }

    /** Tells the mode, then shows the NCO clock it may have changed. */
    private void fire(String type, String property, Object value) {
        // While filling, nothing is sent and the clock label is left to the caller.
        if (!filling) {
            fireViewerEvent(type, property, value);
            // The bounds check covers no selection (-1) and a selection past the end of a list
            // that has shrunk before the rows were rebuilt.
            int index = initializerList.getSelectedIndex();
            if (index >= 0 && index < initializers.size()) {
                ncoClockLabel.setText(hz(initializers.get(index).getAdditionalSettingOption(SETTING_NCO_CLOCK)));
            }
        }
    }

    /**
     * The text must be a plain number for Double.parseDouble, or a NumberFormatException is
     * thrown.
     */
    private String hz(String frequency) {
        return hz(Double.parseDouble(frequency));
    }

    private String hz(double frequency) {
        return hzFormat.format(frequency) + " Hz";
    }

    /** The list shows the initializers' names as they are now; Remove needs one to be left. */
    private void showInitializers(int index) {
        // The list is rebuilt from scratch each time, so renames and removals show without
        // tracking single changes. Both callers wrap this method in filling.
        initializerNames.clear();
        for (Initializer initializer : initializers) {
            initializerNames.addElement(initializer.getName());
        }
        initializerList.setSelectedIndex(index);
        // With a single initializer left, Remove is disabled, so this button never empties the
        // list.
        removeButton.setEnabled(initializers.size() > 1);
    }

    /** Selects the initializer at index and fills every control with its settings. */
    public void displayCurrentInitializerSettings(int index, String nen, String noe, String npol, String npfm,
            String npws, String ncks, String ncoClock, String extClock, String minExtClock, String maxExtClock,
            String outClock, String minOutClock, String maxOutClock, String ton, String toff,
            String accumulatorFrequency, String increment) {
        // Every combo box set below would otherwise send its value back to the mode as a fresh
        // edit.
        filling = true;
        showInitializers(index);
        nameField.setText(initializers.get(index).getName());
        commentField.setText(initializers.get(index).getComment());
        // The enable box is checked against OPTION_NCO_ON and the output box against
        // OPTION_OUTPUT_ENABLED; any other text leaves them unchecked.
        enableBox.setSelected(OPTION_NCO_ON.equals(nen));
        outputBox.setSelected(OPTION_OUTPUT_ENABLED.equals(noe));
        polarityBox.setSelectedItem(npol);
        modeBox.setSelectedItem(npfm);
        pulseWidthBox.setSelectedItem(npws);
        clockSourceBox.setSelectedItem(ncks);
        ncoClockLabel.setText(hz(ncoClock));
        setExternalFrequency(Double.parseDouble(extClock));
        extRangeLabel.setText(hz(minExtClock) + " .. " + hz(maxExtClock));
        setOutputFrequency(Double.parseDouble(outClock));
        // The minimum is set before the maximum, so the range label shows the new minimum with the
        // old maximum for a moment and is right only after both calls.
        setMinOutFrequency(Double.parseDouble(minOutClock));
        setMaxOutFrequency(Double.parseDouble(maxOutClock));
        setTon(ton);
        setToff(toff);
        setAccumulatorFrequency(accumulatorFrequency);
        setIncrement(increment);
        filling = false;
    }

    public void setMinOutFrequency(double frequency) {
        minOutFrequency = frequency;
        outRangeLabel.setText(hz(minOutFrequency) + " .. " + hz(maxOutFrequency));
    }

    public void setMaxOutFrequency(double frequency) {
        maxOutFrequency = frequency;
        outRangeLabel.setText(hz(minOutFrequency) + " .. " + hz(maxOutFrequency));
    }

    public void setOutputFrequency(double frequency) {
        // setValue replaces the text and fires no action event, so this does not reach fire.
        outClockField.setValue(frequency);
    }

    public void setExternalFrequency(double frequency) {
        extClockField.setValue(frequency);
    }

    public void setTon(String ton) {
        tonLabel.setText(ton);
    }

    public void setToff(String toff) {
        toffLabel.setText(toff);
    }

    public void setIncrement(String increment) {
        incrementLabel.setText(increment);
    }

    public void setAccumulatorFrequency(String frequency) {
        accumulatorLabel.setText(frequency);
    }

    public double getExtClock() {
        return typedFrequency(extClockField);
    }

    public double getOutClock() {
        return typedFrequency(outClockField);
    }

    /** The number typed in the field; text that is not a number gives back its last value. */
    private static double typedFrequency(JFormattedTextField field) {
        // commitEdit parses the text with hzFormat. On a ParseException, setting the field's own
        // value again puts the last good number back as its text, e.g. typing "not a number" after
        // 65535 leaves 65535.
        try {
            field.commitEdit();
        } catch (ParseException e) {
            field.setValue(field.getValue());
        }
        // The parser may give a Long or a Double, hence the cast to Number.
        return ((Number) field.getValue()).doubleValue();
    }

    public boolean isPfmModeSelected() {
        // Any selection other than OPTION_PFM_MODE, including none, gives false.
        return OPTION_PFM_MODE.equals(modeBox.getSelectedItem());
    }

    public Object getPulseWidthOption() {
        return pulseWidthBox.getSelectedItem();
    }

    public void showPFMWarning(boolean show) {
        pfmWarning.setVisible(show);
    }

    /** Checks or unchecks the NCOxCLK pin box. */
    public void enableNCOCLK(boolean enable) {
        // setSelected fires no action event, so this does not go out through fire.
        clockPinBox.setSelected(enable);
    }

    /** Checks or unchecks the NCO Output box. */
    public void enableNCOOutput(boolean enable) {
        // As with the pin box, setSelected sends no SETTING_OUTPUT_ENABLE event.
        outputBox.setSelected(enable);
    }

    public void cleanUp() {
        // Empties the listener list inherited from ModeContainer; nothing in this class adds to it
        // again.
        viewerListeners.clear();
    }
}
