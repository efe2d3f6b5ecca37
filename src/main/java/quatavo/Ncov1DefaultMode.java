/*
 * Configures one numerically controlled oscillator instance: it keeps a list of initializers in a
 * DefaultModuleModel and mirrors the selected one into Ncov1DefaultModeViewer. Viewer events
 * arrive through viewerChanged and split into viewerAction and viewerSetting. Most clock-related
 * changes run the same chain of computeMin/Max/AverageOutputFrequency, getIncrement,
 * computeTon/computeToff and computeAccumulatorFrequency, and write each result both into the
 * selected initializer and into the viewer. The mode also reserves and releases the NCOxCLK input
 * and NCOx output pins through PCGManager, raises or clears alerts as their availability changes,
 * and requests CLC modules when a clock source names one. enableMode must run before the
 * viewer-driven handlers and pin callbacks, because they dereference viewer, and additionalActions
 * registers the listener that delivers system clock changes.
 */
package quatavo;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.ModuleMode;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEvent;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the mode shown for the module and as the listener for its own viewer and for module
 * events; pcgSettingChanged is also reached through PCGManager once additionalActions registers
 * this object.
 */
public class Ncov1DefaultMode extends ModuleMode implements ViewerEventListener, ModuleEventListener{

    /**
     * Created in enableMode and set to null in cleanUp; every handler that calls it assumes
     * enableMode has already run.
     */
    private Ncov1DefaultModeViewer viewer;
    /**
     * Holds every initializer plus the selected index; nearly all setters below write to the
     * selected initializer, so selection must be set before an edit.
     */
    private DefaultModuleModel model;
    /**
     * Set after a successful generation; the next edit clears it and puts the module back on the
     * generate list, so later edits do not queue it again until the next generation.
     */
    private boolean codeGenerated;
    
    //menu options set by the viewer
    public static final String SETTING_NCO_ENABLE = "NEN";
    public static final String OPTION_NCO_ON = "enabled";
    public static final String OPTION_NCO_OFF = "diabled";
    /**
     * NOE, the output-enable alias, exists only on some devices, and most reads of it in this
     * class are guarded by hasNOE.
     */
    public static final String SETTING_OUTPUT_ENABLE = "NOE";  
    public static final String OPTION_OUTPUT_ENABLED = "enabled";
    public static final String OPTION_OUTPUT_DISABLED = "disabled";  
    public static final String SETTING_OUTPUT_HILO = "NOUT";  
    public static final String OPTION_OUTPUT_LO = "out_lo";
    public static final String OPTION_OUTPUT_HI = "out_hi";
    public static final String SETTING_OUTPUT_POLARITY = "NPOL";  
    public static final String OPTION_OUTPUT_ACTIVELO = "active_lo";  
    public static final String OPTION_OUTPUT_ACTIVEHI = "active_hi"; 
    /**
     * PFM_mode selects pulse-frequency output; any other value of this setting is treated as fixed
     * duty cycle, which halves the output frequency in the compute methods and makes getIncrement
     * double the increment.
     */
    public static final String SETTING_PFMFDC_MODE = "NPFM";   
    public static final String OPTION_PFM_MODE = "PFM_mode";
    public static final String OPTION_FDC_MODE = "FDC_mode";
    /**
     * Pulse-width option names end in "_clk"; computeTon and computeToff strip that suffix and
     * parse the rest as a count of input-clock cycles, e.g. "8_clk" gives 8.
     */
    public static final String SETTING_PFM_WIDTH = "NPWS";
    public static final String OPTION_PFM_1CLK = "1_clk";  
    public static final String OPTION_PFM_2CLK = "2_clk";  
    public static final String OPTION_PFM_4CLK = "4_clk";   
    public static final String OPTION_PFM_8CLK = "8_clk";   
    public static final String OPTION_PFM_16CLK = "16_clk";   
    public static final String OPTION_PFM_32CLK = "32_clk";  
    public static final String OPTION_PFM_64CLK = "64_clk";   
    public static final String OPTION_PFM_128CLK = "128_clk";   
    /**
     * Clock-source options are matched by substring elsewhere: "FOSC" takes the system clock, "HF"
     * the 16 MHz default, "CLK" the external pin, and anything containing "LC" names a CLC module.
     */
    public static final String SETTING_CLOCK_SRC = "NCKS";   
    public static final String OPTION_CLOCK_HFINTOSC = "HFINTOSC_16MHz";   
    public static final String OPTION_CLOCK_FOSC = "FOSC";  
    public static final String OPTION_CLOCK_LCOUT = "OUT";  
    public static final String OPTION_CLOCK_NCOCLK = "CLK";
    
    //menu options set by viewer, not the user
  
    public static final String SETTING_NCO_CLOCK = "nco_clock";
    /**
     * Viewer property for the interrupt checkbox; viewerChanged handles it before viewerSetting,
     * so it is never stored in an initializer and only toggles the interrupt source list.
     */
    public static final String SETTING_NCO_INTERRUPT = "interrupt";
    /**
     * From here on, most keys name additional settings kept with each initializer beside the
     * register fields: numbers written with Double.toString and parsed back with
     * Double.parseDouble, or preformatted display strings such as Ton, Toff and the accumulator
     * frequency.
     */
    public static final String SETTING_EXTERNAL_CLOCK = "extclock";
    public static final String SETTING_EXT_CLOCK_HZ = "extclockhz";
    public static final String SETTING_OUTPUT_CLOCK = "outclock";
    public static final String SETTING_OUT_CLOCK_HZ = "outclockhz";
    public static final String SETTING_MIN_EXT_CLOCK = "minextclock";
    public static final String SETTING_MAX_EXT_CLOCK = "maxextclock";
    public static final String SETTING_MIN_OUT_CLOCK = "minoutclock";
    public static final String SETTING_MAX_OUT_CLOCK = "maxoutclock";
    public static final String SETTING_TON = "ton";
    public static final String SETTING_TOFF = "toff";
    public static final String SETTING_EXT_HZ_CHANGED = "exthzchanged";
    public static final String SETTING_OUT_HZ_CHANGED = "outhzchanged";
    public static final String SETTING_INCREMENT = "increment";
    public static final String SETTING_ACCUMULATOR_FREQUENCY = "accfreq";
    
    
    /**
     * Defaults in hertz. The output range defaults are close to a 16 MHz source in fixed-duty mode
     * with a 16-bit increment: 16e6 / 2^20 / 2 ≈ 7.63 Hz minimum and 16e6 × 65535 / 2^20 / 2 ≈
     * 499992.37 Hz maximum.
     */
    public static final double SETTING_SOURCE_CLOCK_DEFAULT = 16000000;
    public static final double SETTING_EXT_CLOCK_DEFAULT = 10000000;
    public static final double SETTING_MIN_EXT_CLOCK_DEFAULT = 500;
    public static final double SETTING_MAX_EXT_CLOCK_DEFAULT = 20000000;
    public static final double SETTING_OUT_CLOCK_DEFAULT = 250000;
    public static final double SETTING_MIN_OUT_CLOCK_DEFAULT = 7.62;
    public static final double SETTING_MAX_OUT_CLOCK_DEFAULT = 499992;
    public static final String SETTING_ACCUMULATOR_FREQUENCY_DEFAULT = "999.98 KHz";
    public static final String SETTING_TON_DEFAULT = "2.0 us";
    public static final String SETTING_TOFF_DEFAULT = "2.0 us";
    /**
     * Accumulator width in bits for every frequency computation, so the divisor is 2^20 = 1048576
     * even when the increment is 16 bits wide.
     */
    public static final int SETTING_ACCUMULATOR_WIDTH_DEFAULT = 20;
    /**
     * Near mid-scale defaults: 32767 is 0x7FFF for the 16-bit increment and 524288 is 0x80000 for
     * the 20-bit one.
     */
    public static final int SETTING_16b_INCREMENT_DEFAULT = 32767;
    public static final long SETTING_20b_INCREMENT_DEFAULT = 524288;
    public static final int SETTING_MIN_INCREMENT = 1;
    /**
     * Increment ceilings: 65535 = 2^16 − 1 and 1048575 = 2^20 − 1; getIncrement clamps fixed-duty
     * results to whichever one applies.
     */
    public static final int SETTING_MAX_16b_INCREMENT = 65535;
    public static final long SETTING_MAX_20b_INCREMENT = 1048575;
    
    /**
     * Register aliases for the increment bytes. UPPER holds bits 16–19 (masked with 0x0F) and is
     * written only when hasNCOINCU; HIGH and LOW hold bits 8–15 and 0–7. Example: 524288 splits
     * into 8, 0 and 0.
     */
    public static final String SETTING_INCREMENT_UPPER = "NCOINCU";
    public static final String SETTING_INCREMENT_HIGH = "NCOINCH";
    public static final String SETTING_INCREMENT_LOW = "NCOINCL";
    
    //interrupt settings
    public static final String NCO_INTERRUPT = "NCOI"; 
    /**
     * The interrupt key above is also the saved setting name: getSaveConfiguration writes "true"
     * or "false" under it, and reloadConfiguration re-adds the interrupt source only on "true".
     */
    public static final String NCO_INTERRUPT_DISPLAY = "NCO Interrupt";
    public static final String NCO_INTERRUPT_FUNCTION_NAME = "ISR"; 
        
    /**
     * Static, so one value is shared by every instance; only getUseInterrupt and setUseInterrupt
     * touch it, while saving, cleanUp and the viewer use the model's own interrupt flag.
     */
    public static boolean useInterrupt;
    /**
     * Module name with "NCO" removed, e.g. "NCO1" gives "1"; pin names such as "NCO1CLK" and
     * "NCO1" are built from model.getInstanceNumber().
     */
    public String instanceNumber;
    public static boolean usesCLC;
    
    /**
     * Source, minimum and maximum output frequencies of whichever initializer was last recomputed;
     * several handlers reparse the stored additional settings before use, because these fields can
     * still hold another initializer's values.
     */
    public double sourceClock; 
    public double minOutputClock;
    public double maxOutputClock;
    
    /**
     * Pins this mode currently holds, or null. Only setNCOCLKPin and setNCOOUTPin assign a pin;
     * pinDeallocated, cleanUp and the release branches reset them to null.
     */
    private Pin pinNCOCLK;
    private Pin pinNCOOUT;
    
    /**
     * Each alert id pairs with its message; the pin handlers report or remove alerts by id as pin
     * availability changes.
     */
    private static final int ALERT_ID_NO_NCOCLK_PIN = 0;
    private static final String ALERT_MESSAGE_NO_NCOCLK_PIN = "If using the external clock source please select the NCOCLK pin below or in the Pin Manager window.";
    
    private static final int ALERT_ID_NO_NCOCLK_PIN_AVAILABLE = 1;
    private static final String ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE = "The NCOCLK pin is not available";
    
    private static final int ALERT_ID_NO_NCOOUT_PIN = 2;
    private static final String ALERT_MESSAGE_NO_NCOOUT_PIN = "The NCOOUT pin is not selected. Please enable the NCO Output checkbox below or select the pin in the Pin Manager window.";
    
    private static final int ALERT_ID_NO_NCOOUT_PIN_AVAILABLE = 3;
    private static final String ALERT_MESSAGE_NO_NCOOUT_PIN_AVAILABLE = "The NCOOUT pin is not available";
    
    /**
     * Device capability flags, fixed in the constructor from the setting aliases the module data
     * contains.
     */
    private boolean hasNOE;
    private boolean hasNCOINCU;
    private boolean hasNCOCLK;
    
    /**
     * Derives the instance number and builds the model, then probes the module data once for
     * optional features: NOE for output enable, NCOINCU for the 20-bit increment, and whether the
     * NCKS clock-source setting offers an option equal to the instance number. The NCKS lookup is
     * not null-checked, so the module data must contain that setting.
     */
    public Ncov1DefaultMode(Module moduleBase) {
        
        super(moduleBase, "Default Numerically Controlled Oscillator");
        instanceNumber = moduleBase.getModuleName().replaceAll("NCO", "");
        model = new DefaultModuleModel("NCO", instanceNumber);
        
        //remember which optional settings this device provides
        if (moduleBase.getModuleData().containsSettingByAlias("NOE")) {
            hasNOE = true;
        }else{
            hasNOE = false;
        }
        
        if (moduleBase.getModuleData().containsSettingByAlias("NCOINCU")) {
            hasNCOINCU = true;
        }else{
            hasNCOINCU = false;
        }
        
        if(moduleBase.getModuleData().getSettingByAlias("NCKS").containsOption(instanceNumber)){
        	hasNCOCLK = true;
        }else{
        	hasNCOCLK = false;
        }
        
    }

    /**
     * Called when a pin is assigned to this module. The clock-pin test comes first because a clock
     * pin name such as "NCO1CLK" also contains the output name "NCO1"; in the other order, clock
     * pins would be taken as outputs. A match stores and configures the pin, clears its alerts and
     * updates the viewer. Always returns null.
     */
    public String pinAllocated(Pin pin){
        String clkPin = "NCO" + model.getInstanceNumber() + "CLK";
        String outPin = "NCO" + model.getInstanceNumber();
        if(pin.getNameInUsingModule().contains(clkPin)) {

            setNCOCLKPin(pin, clkPin);
            removeAlert(ALERT_ID_NO_NCOCLK_PIN);
            removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);

            // The clock checkbox is enabled only when some initializer selects the pin as its
            // clock source; otherwise the pin is held and the viewer is left as it is.
            if(model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK")) {
                viewer.enableNCOCLK(true);
            }
        } else if (pin.getNameInUsingModule().contains(outPin)) {
            setNCOOUTPin(pin, outPin);
        	removeAlert(ALERT_ID_NO_NCOOUT_PIN);
        	removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
            viewer.enableNCOOutput(true);
        }
        // Regeneration is queued whether or not the pin matched either function.
        addToGenerateList();
		return null;
    }

    /**
     * Called when a pin is taken away. Matching uses equals against the held pins, so a pin this
     * mode never stored only triggers the regeneration request.
     */
    public void pinDeallocated(Pin pin){
        if(pin.equals(pinNCOCLK)) {
            // are any initializers using the NCOCLK pin as clock source?
            if (model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK")) {
                // Alert only while some initializer still needs the clock pin; the viewer checkbox
                // is cleared and the reference dropped either way.
                reportAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE);
            }
            viewer.enableNCOCLK(false);            
            pinNCOCLK = null;
        } else if (pin.equals(pinNCOOUT))  {
			// Same rule for the output: alert only if the device has NOE and some initializer
			// still enables the output.
			if (hasNOE && model.anyInitializerUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) {
				reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
			}
			viewer.enableNCOOutput(false);			
			pinNCOOUT = null;			
		}
        addToGenerateList();
    }
    
    /**
     * Builds an initializer that holds every register of the module, then fills in defaults.
     * Registers must be added first, because the setOptionByAlias calls below write into those
     * fields. The result is appended to the model but not selected; enableMode selects index 0 and
     * the add action selects the last index.
     */
    private void addNewInitializer(String name) {
        Initializer init = new Initializer(name);
        ModuleData moduleData = super.getModuleData();
        //get the registers from the data,
        Iterator<Register> registersIterator = moduleData.getRegistersIterator();
        while (registersIterator.hasNext()) {
            Register nextRegister = registersIterator.next();
            init.add(nextRegister.getRegisterInterface());
        }
        // Resets the shared sourceClock to the 16 MHz default, so the field no longer reflects a
        // previously selected initializer.
        this.sourceClock = SETTING_SOURCE_CLOCK_DEFAULT;
        init.setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(this.sourceClock));
        
        init.setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(SETTING_EXT_CLOCK_DEFAULT));
        init.setAdditionalSetting(SETTING_MIN_EXT_CLOCK, Double.toString(SETTING_MIN_EXT_CLOCK_DEFAULT));
        init.setAdditionalSetting(SETTING_MAX_EXT_CLOCK, Double.toString(SETTING_MAX_EXT_CLOCK_DEFAULT));
        minOutputClock = SETTING_MIN_OUT_CLOCK_DEFAULT;
        maxOutputClock = SETTING_MAX_OUT_CLOCK_DEFAULT;
        init.setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(SETTING_MIN_OUT_CLOCK_DEFAULT));
        init.setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(SETTING_MAX_OUT_CLOCK_DEFAULT));
        init.setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(SETTING_OUT_CLOCK_DEFAULT));
             
        // Increment defaults depend on width: 524288 (0x80000) splits into UPPER 8, HIGH 0, LOW 0,
        // and 32767 (0x7FFF) splits into HIGH 127, LOW 255.
        if (hasNCOINCU) {
            init.setAdditionalSetting(SETTING_INCREMENT, Long.toString(SETTING_20b_INCREMENT_DEFAULT));
            long increment = SETTING_20b_INCREMENT_DEFAULT;
            init.setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
            init.setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            init.setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
        } else {
            init.setAdditionalSetting(SETTING_INCREMENT, Integer.toString(SETTING_16b_INCREMENT_DEFAULT));
            long increment = SETTING_16b_INCREMENT_DEFAULT;
            init.setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            init.setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
        }
        
        init.setAdditionalSetting(SETTING_TON, SETTING_TON_DEFAULT);
        init.setAdditionalSetting(SETTING_TOFF, SETTING_TOFF_DEFAULT);
        init.setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, SETTING_ACCUMULATOR_FREQUENCY_DEFAULT);
               
        //default the NEN selection
        init.setAdditionalSetting(SETTING_NCO_ENABLE, "disabled");
        //generate alerts if necessary
        if(hasNOE && model.anyInitializerUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) {
            // These checks run before addInitializer below, so they consider only the initializers
            // already in the model, not the new one.
            if(pinNCOOUT == null) {
                reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
            }
        }
        // Same check for an external clock source with no NCOxCLK pin reserved.
        if(model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK")) {
            if(pinNCOCLK == null) {
                reportAlert(ALERT_ID_NO_NCOCLK_PIN, ALERT_MESSAGE_NO_NCOCLK_PIN);
            }
        }
        
        //Add the new one to our internal storage
        model.addInitializer(init);
    }
    
    /**
     * Pushes every field of the selected initializer to the viewer in one call: register-backed
     * values come from getOptionByAlias and derived values from additional settings. NOE is sent
     * as an empty string on devices without it.
     */
    private void displayCurrentInitializerSettings() {
        int selectedInitializerIndex = model.getSelectedInitializerIndex();
        Initializer initializer = model.getSelectedInitializer();
        String noe = "";
        if(hasNOE){
        	noe = initializer.getOptionByAlias(SETTING_OUTPUT_ENABLE);
        }
        viewer.displayCurrentInitializerSettings(selectedInitializerIndex,
                        initializer.getAdditionalSettingOption(SETTING_NCO_ENABLE), 
                        noe, 
                        initializer.getOptionByAlias(SETTING_OUTPUT_POLARITY),
                        initializer.getOptionByAlias(SETTING_PFMFDC_MODE),
                        initializer.getOptionByAlias(SETTING_PFM_WIDTH),
                        initializer.getOptionByAlias(SETTING_CLOCK_SRC),
                        initializer.getAdditionalSettingOption(SETTING_NCO_CLOCK),
                        initializer.getAdditionalSettingOption(SETTING_EXTERNAL_CLOCK),
                        initializer.getAdditionalSettingOption(SETTING_MIN_EXT_CLOCK),
                        initializer.getAdditionalSettingOption(SETTING_MAX_EXT_CLOCK),
                        initializer.getAdditionalSettingOption(SETTING_OUTPUT_CLOCK),
                        initializer.getAdditionalSettingOption(SETTING_MIN_OUT_CLOCK), 
                        initializer.getAdditionalSettingOption(SETTING_MAX_OUT_CLOCK),                      
                        initializer.getAdditionalSettingOption(SETTING_TON),
                        initializer.getAdditionalSettingOption(SETTING_TOFF),
                        initializer.getAdditionalSettingOption(SETTING_ACCUMULATOR_FREQUENCY),
                        initializer.getAdditionalSettingOption(SETTING_INCREMENT));
    }
    
    /**
     * Null before enableMode and after cleanUp.
     */
    public ModeContainer getViewer() {
        return viewer;
    }
    
    /**
     * Prepares the mode for display: it makes sure a model and at least one initializer exist,
     * selects index 0, builds the viewer from the module's pulse-width and clock-source settings,
     * and then reserves any pins the initializers need.
     */
    public void enableMode() {
        if (model == null) {
            model = new DefaultModuleModel(instanceNumber);
        }
        ModuleData data = super.getModuleData();
        //set a new initializer if none loaded
        if (model.getInitializers().isEmpty()) {
            addNewInitializer("InitializerDefault");
        }
        //choose initializer zero to load into the widget 
        model.setSelectedInitializer(0);
        viewer = new Ncov1DefaultModeViewer(model.getInitializers(), instanceNumber, 
                                        data.getSettingByAlias(SETTING_PFM_WIDTH),
                                        data.getSettingByAlias(SETTING_CLOCK_SRC),
                                        model.getUseInterrupt(),
                                        hasNOE);

        viewer.setName(getModuleName());
        viewer.addViewerListener(this);

        // If any initializer uses the external clock pin, reserve it now; a pin already held from
        // a reload or an allocation is kept.
        boolean usesCLKIN = model.anyInitializerUsesByAlias(SETTING_CLOCK_SRC, "NCO" + model.getInstanceNumber() + "CLK");
        if (usesCLKIN) {
            if(pinNCOCLK == null) {
                //need to reserve a clkin pin if they want one
                String pinName = "NCO" + model.getInstanceNumber() + "CLK";
                if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                    //request it.  If they deallocate we will get an event
                    Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                    setNCOCLKPin(pin, pinName);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                }else{
                    reportAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE);
                }
            }
        }
        
        // On devices with NOE, a used output reserves the NCOx pin; when no initializer enables
        // the output and no pin is held, the missing-pin alert is raised.
        if(hasNOE) {
			boolean usesCLKOUT = model.anyInitializerUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED);
			if(usesCLKOUT) {
				if(pinNCOOUT == null) {
					//need to reserve an output pin if they want one
					String pinName = "NCO" + model.getInstanceNumber();
					if(PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
						//request it.  If they deallocate we will get an event
						Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
						setNCOOUTPin(pin, pinName);
						removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
						removeAlert(ALERT_ID_NO_NCOOUT_PIN);
					}
					else {
						reportAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOOUT_PIN_AVAILABLE);
					}
				}
			}
			else
			{
				if(pinNCOOUT == null) {
					reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
				}
			}
		}
        // Shown last, after pin reservation, so the viewer displays initializer 0.
        displayCurrentInitializerSettings();
    }
    
    /**
     * Registers this mode with PCGManager so that pcgSettingChanged receives clockChanged events,
     * then queues a first generation and asks for focus; cleanUp removes the listener.
     */
    public void additionalActions() {
        PCGManager manager = PCGManager.getManager();
        manager.addPCGListener(this);
        addToGenerateList();
        this.needsFocus();
    }

    /**
     * Tears down in order: interrupts and the model first, then the viewer with its listener
     * unhooked, then both pins returned to PCGManager, and finally the PCG listener. The viewer
     * and both pins are set to null after release, so a second call skips them.
     */
    public void cleanUp() {
        if (model != null) {
            if (model.getUseInterrupt()) {
                removeAllInterrupts();
            }
            model.cleanUp();
        }
        if (viewer != null) {
            viewer.removeViewerListener(this);
            viewer.cleanUp();
            viewer = null;
        }
        if (this.pinNCOCLK != null) {
            PCGManager.getManager().releasePin(pinNCOCLK);
            this.pinNCOCLK = null;
        }
        if(this.pinNCOOUT != null) {
            PCGManager.getManager().releasePin(pinNCOOUT);
            this.pinNCOOUT = null;
        }
        PCGManager.getManager().removePCGListener(this);
        removeAllInterrupts();
    }

    /**
     * Snapshot for saving: all initializers, each held pin, and the interrupt flag as the string
     * "true" or "false", which reloadConfiguration compares against "true".
     */
    public SaveConfigurationData getSaveConfiguration() {
        SaveConfigurationData retVal = new SaveConfigurationData(model.getInitializers());
        if (pinNCOCLK != null) {
            retVal.addUsedPin(pinNCOCLK, false);
        }
        if(pinNCOOUT != null) {
            retVal.addUsedPin(pinNCOOUT, false);
        }
        retVal.addSetting(NCO_INTERRUPT, Boolean.toString(model.getUseInterrupt()));
        return retVal;
    }

    public String getConfigurationDescription() {
        return getModeName();
    }
    
    /**
     * Leaving the generate list and setting codeGenerated lets the next edit in viewerChanged
     * queue generation again.
     */
    public void codeGenerationSuccessful() {
        removeFromGenerateList();
        codeGenerated = true;
    }

    public void codeGenerationFailed() {
    }

    @Override
    public ModuleConfigurationModel getDataModel() {
        return model;
    }

    /**
     * Rebuilds initializers from saved data and appends them to any initializers already in the
     * model. For each one, registers are added first, then saved register options by name, then
     * additional settings. The interrupt source, the saved pins and any CLC modules named by clock
     * sources are restored afterwards. Returns null.
     */
    @Override
    public String reloadConfiguration(ReloadModuleData data) {
        //construct our initializers from the reload data
        if (model == null) {
            model = new DefaultModuleModel(instanceNumber);
        }
        Iterator<ReloadModuleData.ReloadedInitializer> initializers = data.getInitializersIterator();
        ModuleData moduleData = super.getModuleData();
        while (initializers.hasNext()) {
            ReloadModuleData.ReloadedInitializer next = initializers.next();
            //create a new one, set name and comments
            Initializer init = new Initializer(next.getName());
            init.setComment(next.getComment());
            //get the registers from the data,
            Iterator<Register> registersIterator = moduleData.getRegistersIterator();
            while (registersIterator.hasNext()) {
                Register nextRegister = registersIterator.next();
                init.add(nextRegister.getRegisterInterface());
            }
            //now put in the options
            Iterator<String> settings = next.getSettings();
            while (settings.hasNext()) {
                String settingName = settings.next();
                init.setOption(settingName, next.getOption(settingName));
            }
            settings = next.getAdditionalSettings();
            while (settings.hasNext()) {
                String settingName = settings.next();
                init.setAdditionalSetting(settingName, next.getAdditionalSetting(settingName));
            }

            //reset the NEN option to disabled for the re-loaded initializer
            if(init.getAdditionalSettingOption(SETTING_NCO_ENABLE) == null) {
                //keep the saved register value as the additional setting
                init.setAdditionalSetting(SETTING_NCO_ENABLE, init.getOptionByAlias(SETTING_NCO_ENABLE));
                init.setOptionByAlias(SETTING_NCO_ENABLE, "disabled");
            }
            
            // The saved enable choice lives in the additional setting, copied from the register
            // value above when the saved data has none; the register field itself is always
            // reloaded as "disabled".
            init.setOptionByAlias(SETTING_NCO_ENABLE, "disabled");
            
            model.addInitializer(init);
        }
        // Only the exact string "true" restores the interrupt; null or any other value leaves it
        // off.
        String otherSettingOption = data.getOtherSettingOption(NCO_INTERRUPT);
        if (otherSettingOption != null && otherSettingOption.equals("true")) {
            addToIntSrcList(NCO_INTERRUPT, NCO_INTERRUPT_DISPLAY, NCO_INTERRUPT_FUNCTION_NAME);
        }
        
        // Each saved pin is requested again by function name, only if it is not already held and
        // is still available; no alert is raised here when it is unavailable.
        Iterator<ReloadModuleData.ReloadedPin> iterator = data.getReloadedPinsIterator();
        String clkPin = "NCO" + model.getInstanceNumber() + "CLK";
        String pinOut = "NCO" + model.getInstanceNumber();

        while(iterator.hasNext()) {
            ReloadModuleData.ReloadedPin rPin = iterator.next();
            if(pinNCOOUT == null && rPin.getFunction().equals(pinOut)) {
                if(PCGManager.getManager().isPinAvailable(pinOut, moduleBase)) {
                    Pin pin = PCGManager.getManager().requestPin(pinOut, moduleBase);
                    setNCOOUTPin(pin, pinOut);
                    removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
                    removeAlert(ALERT_ID_NO_NCOOUT_PIN);
                }
            } else if (pinNCOCLK == null && rPin.getFunction().equals(clkPin)){
                if (PCGManager.getManager().isPinAvailable(clkPin, moduleBase)) {
                    Pin pin = PCGManager.getManager().requestPin(clkPin, moduleBase);
                    setNCOCLKPin(pin, clkPin);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                    removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                }
            }
        }
        
        // Collect the CLC instance of every initializer whose clock source contains "LC" (e.g. an
        // option "LC2OUT" reduces to "2"), then request each such CLC module that usesModule
        // reports as not yet used.
        Iterator<Initializer> savedInitializers = model.getInitializers().iterator();
		ArrayList<String> clcInstances = new ArrayList<String>();   
		while (savedInitializers.hasNext()){
			String option = savedInitializers.next().getOptionByAlias(SETTING_CLOCK_SRC);
			 if(option.contains("LC")) {
                 String clcInstance = option.replaceAll("LC_", "").replaceAll("CLC_", "").replaceAll("LC", "").replaceAll("CLC", "").replaceAll("OUT", "");
                 clcInstances.add(clcInstance);
			 }
		}	
		
		if(clcInstances != null)
		{		
			Iterator<String> instances = clcInstances.listIterator();
			while (instances.hasNext()){
					String clcInstance = instances.next();
					if (!usesModule("CLC" + clcInstance)) {
					requestModule("CLC" + clcInstance, null,this);
					}
			}
		}		
        
        return null;        
    }


    /**
     * Classpath resource paths of the C source and header templates used for generation.
     */
    public String getCTemplate() {
        return "/quatavo/templates/template_c.c";
    }

    public String getHTemplate() {
        return "/quatavo/templates/template_h.h";
    }
    
    /**
     * Entry point for viewer events. "action" events go to viewerAction, and "setting" events go
     * to viewerSetting, except the interrupt checkbox, which only edits the interrupt source list
     * and returns early. After a successful generation, any event other than a selection change
     * queues generation again.
     */
    public void viewerChanged(ViewerEvent ve) {
        String property = ve.getProperty().toString();
        String type = ve.getType();
        if(type.equals("action")) {
            viewerAction(ve);
            
        }else if(type.equals("setting")) {
            String option = ve.getValue().toString();
            if(property.equals(SETTING_NCO_INTERRUPT)) {
                // Compared with the literal "enabled"; any other value removes the interrupt
                // source.
                if (ve.getValue().equals("enabled")){
                    addToIntSrcList(NCO_INTERRUPT, NCO_INTERRUPT_DISPLAY, NCO_INTERRUPT_FUNCTION_NAME);
                } else {
                    removeFromIntSrcList(NCO_INTERRUPT);
                }
                if (codeGenerated) {
                    codeGenerated = false;
                    addToGenerateList();
                    this.needsFocus();
                }
                return;
            }else {
                viewerSetting(ve);
            }
        }
        // A selection change only moves which initializer is edited, so switching rows alone does
        // not reset codeGenerated.
        if (codeGenerated && !property.equals("initializerChanged")) {
            codeGenerated = false;
            addToGenerateList();
        }
        
    }
    
    /**
     * Handles buttons and text fields from the viewer, dispatched on the property string.
     */
    private void viewerAction(ViewerEvent ve) {
        String property = ve.getProperty().toString();
        // New initializers get a unique name based on "InitializerNew" and are selected at the
        // last index, which matches the append in addInitializer.
        if (property.equals("addInitializer")) {
            addNewInitializer(Initializer.getInitializerUniqueName("InitializerNew", model.getInitializers()));
            int selectedInitializer = model.getInitializers().size() - 1;
            model.setSelectedInitializer(selectedInitializer);
            displayCurrentInitializerSettings();
            
        } else if (property.equals("removeInit")) {
        	// Before the selected initializer is removed, release pins that only it needed. For
        	// the output, when no other initializer enables it, the pin is released and the
        	// missing-pin alert cleared.
        	if (hasNOE && !model.anyInitializerExceptSelectedUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) 
        	{
                if (pinNCOOUT != null) {
                    PCGManager.getManager().releasePin(pinNCOOUT);
                    this.pinNCOOUT = null;
                }
                removeAlert(ALERT_ID_NO_NCOOUT_PIN);
            }
            // The clock pin is released when anyInitializerExceptSelectedUsesByAlias finds no
            // other initializer using "CLK" as clock source; this check does not depend on hasNOE.
            if(!model.anyInitializerExceptSelectedUsesByAlias(SETTING_CLOCK_SRC, "CLK"))
            {
                if (this.pinNCOCLK != null) {
                    PCGManager.getManager().releasePin(pinNCOCLK);
                    pinNCOCLK = null;
                }
                
            }
            // Removal comes after the checks above, because those checks exclude the selected
            // initializer and need it still selected.
            model.removeSelectedInitializer();
            displayCurrentInitializerSettings();
            
        } else if (property.equals("initializerChanged")) {
            // The event value is the Integer index of the row chosen in the viewer.
            int selectedInitializerIndex = ((Integer)ve.getValue()).intValue();
            model.setSelectedInitializer(selectedInitializerIndex);
            displayCurrentInitializerSettings();
            
        } else if (property.equals("initializerNameChanged")) {
            model.setSelectedInitializerName(ve.getValue().toString());
        
        } else if (property.equals("initializerComment")) {
            model.setSelectedInitializerComment(ve.getValue().toString());      
        
        } else if (property.equals(SETTING_EXTERNAL_CLOCK)) {
            // The external frequency typed by the user is clamped to 500 Hz–20 MHz, and the viewer
            // is corrected when clamping occurs. Both the external and the working NCO clock
            // settings then take the clamped value.
            sourceClock = viewer.getExtClock();
            if (sourceClock < SETTING_MIN_EXT_CLOCK_DEFAULT) {
                sourceClock = SETTING_MIN_EXT_CLOCK_DEFAULT;
                viewer.setExternalFrequency(sourceClock);
            }
            else if (sourceClock > SETTING_MAX_EXT_CLOCK_DEFAULT) {
                sourceClock = SETTING_MAX_EXT_CLOCK_DEFAULT;
                viewer.setExternalFrequency(sourceClock);
            }
            model.getSelectedInitializer().setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(sourceClock));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(sourceClock));
                        
            // The PFM flag comes from the stored mode, since this event does not change the mode.
            String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
            boolean isPWS = false;
            if (pws.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            
            // Range and output are reset for the new source. At 10 MHz in fixed-duty mode with a
            // 16-bit increment: minimum 10e6 / 2^20 / 2 ≈ 4.77 Hz, maximum 10e6 × 65535 / 2^20 / 2
            // ≈ 312495.23 Hz, output 10e6 × 32767 / 2^20 / 2 ≈ 156245.23 Hz.
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);     
            clock = computeAverageOutputFrequency(sourceClock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock);            
            
            // The increment is reset just below mid-scale instead of being derived by
            // getIncrement: (65535 + 1) / 2 − 1 = 32767, or (1048575 + 1) / 2 − 1 = 524287, which
            // splits into UPPER 7, HIGH 255, LOW 255.
            long maxincrement = (hasNCOINCU)? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT;
            long increment = ((maxincrement + 1) / 2) - 1;
            if (hasNCOINCU) {
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
            }
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
            viewer.setIncrement(Long.toString(increment));
            
            
            // Ton and Toff use the reset average output held in clock, not the external frequency.
            String time = computeTon(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            // The accumulator rate omits the fixed-duty halving: 10e6 × 32767 / 2^20 ≈ 312490.46
            // Hz, shown as "312.49 kHz".
            String freq = getAccumulatorFrequencyString(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);           
            
        } else if (property.equals(SETTING_OUTPUT_CLOCK)) {
            // Clamped to the selected initializer's output range.
            double outClock = viewer.getOutClock();
            // Values are reparsed from the selected initializer instead of read from the fields,
            // which may still hold another initializer's values after a selection change.
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            minOutputClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_MIN_OUT_CLOCK));
            maxOutputClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_MAX_OUT_CLOCK));
            
            if (outClock < minOutputClock) {
                outClock = minOutputClock;
                viewer.setOutputFrequency(outClock);
            }
            else if (outClock > maxOutputClock) {
                outClock = maxOutputClock;
                viewer.setOutputFrequency(outClock);
            }
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(outClock));
           
            // Unlike the external-clock action, the increment here is derived from the clamped
            // output: 250 kHz at 16 MHz in fixed-duty mode gives (250000 × 2^20 / 16e6) × 2 + 1 =
            // 32769.
            String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
            boolean isPWS = false;
            if (pws.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            
            long increment = getIncrement(model.getSelectedInitializer(), sourceClock, outClock, isPWS);
            if (hasNCOINCU){
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
            }
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
            viewer.setIncrement(Long.toString(increment));
            
            
            String time = computeTon(sourceClock, outClock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, outClock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getAccumulatorFrequencyString(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);  

        } else if (property.equals(SETTING_NCO_ENABLE)) {
            // The enable choice is kept only as an additional setting; the NEN register field is
            // not touched here.
            String enable = ve.getValue().toString();
            model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_ENABLE, enable);       
        }         
    }
    
    /**
     * Handles register-backed choices from the viewer. Side effects run first, and the new option
     * is stored in the selected initializer only at the end, so inside each branch
     * getOptionByAlias on the selected initializer still returns the old value.
     */
    private void viewerSetting(ViewerEvent ve) {
        String property = ve.getProperty().toString();
        String option = ve.getValue().toString();
        if (property.equals(SETTING_CLOCK_SRC)) {           
            // Switching to a CLC-driven source requests that CLC module unless it is already used;
            // switching away from one releases the old CLC only when no other initializer uses the
            // same source.
            if (option.contains("LC")){
				String clcInstance = option.replaceAll("LC_", "").replaceAll("CLC_", "").replaceAll("LC", "").replaceAll("CLC", "").replaceAll("OUT", "");
				if(!usesModule("CLC" + clcInstance))
            	{
                     requestModule("CLC" + clcInstance, null, this);
                }
            }else if(model.getSelectedInitializer().getOptionByAlias(property).contains("LC")){             
            	// The old value is read here; the stripping order differs from the one above, but
            	// "LC2OUT" still reduces to "2".
            	String clcInstance = model.getSelectedInitializer().getOptionByAlias(property).replaceAll("LC_","").replaceAll("LC","").replaceAll("CLC_", "").replaceAll("CLC","").replaceAll("OUT", "");
            	if(!model.anyInitializerExceptSelectedUsesByAlias(property, model.getSelectedInitializer().getOptionByAlias(property)))
            	{
            		releaseModule("CLC" + clcInstance, this);
            	}
            }
            // Source frequency by substring, with FOSC checked first: the system clock from
            // PCGManager, the 16 MHz default for "HF", or the 10 MHz external default for "CLK",
            // which also resets the stored external frequency. Any other source, such as a CLC
            // output, leaves sourceClock unchanged.
            if (option.contains("FOSC")) {
                this.sourceClock = PCGManager.getManager().getClockFrequency();
            } else if (option.contains("HF")) {
                this.sourceClock = SETTING_SOURCE_CLOCK_DEFAULT;
            } else if (option.contains("CLK")) {
                this.sourceClock = SETTING_EXT_CLOCK_DEFAULT;
                model.getSelectedInitializer().setAdditionalSetting(SETTING_EXTERNAL_CLOCK, Double.toString(sourceClock));
            }
            // A "CLK" source needs the clock pin; the checkbox is enabled even when the pin is
            // unavailable, and the alert then explains why.
            if (option.contains("CLK")) {
                if (this.pinNCOCLK == null) {
                    String pinName = "NCO" + model.getInstanceNumber() + "CLK";
                    viewer.enableNCOCLK(true);
                    if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                        Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                        setNCOCLKPin(pin, pinName);
                        removeAlert(ALERT_ID_NO_NCOCLK_PIN);
                        removeAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE);
                    } else {
                        reportAlert(ALERT_ID_NO_NCOCLK_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOCLK_PIN_AVAILABLE);
                    }
                }
            } else {
                //are we are currently using the NCOCLK pin?                
				if(this.pinNCOCLK != null && !model.anyInitializerExceptSelectedUsesByAlias(SETTING_CLOCK_SRC, "CLK")) {
					// Other sources release the pin only when no other initializer still uses a
					// "CLK" source.
					PCGManager.getManager().releasePin(pinNCOCLK);
					this.pinNCOCLK = null;
					removeAlert(ALERT_ID_NO_NCOCLK_PIN);
					viewer.enableNCOCLK(false);
				}                
            }
            
            // The chosen source frequency is stored before range, average output, increment,
            // Ton/Toff and accumulator rate are recomputed from it.
            model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(this.sourceClock));
            
            String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
            boolean isPWS = false;
            if (pws.equals(OPTION_PFM_MODE)) {
                isPWS = true;
            }
            
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);  
            clock = computeAverageOutputFrequency(sourceClock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock); 
            
            // The increment comes from getIncrement against the average output; at 16 MHz, fixed
            // duty, 16 bits, 249988.56 Hz × 2^20 / 16e6 = 16383.5, truncated to 16383, then × 2 +
            // 1 = 32767.
            long increment = getIncrement(model.getSelectedInitializer(), this.sourceClock, clock, isPWS);
            if (hasNCOINCU){
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
            }
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
            viewer.setIncrement(Long.toString(increment));
            
            String time = computeTon(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getAccumulatorFrequencyString(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);

        } else if (property.equals(SETTING_PFMFDC_MODE)) {  
            boolean isPWS = false;
            // Uses the new option, because the stored mode is updated only at the end of this
            // method.
            if (option.equals(OPTION_PFM_MODE)) {
                isPWS = true;    
            } 
            // The source frequency comes from the stored NCO clock; switching PFM on at 16 MHz
            // with a 16-bit increment doubles the range to 15.26 Hz–999984.74 Hz.
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            double clock = computeMinOutputFrequency(sourceClock, isPWS);
            minOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
            viewer.setMinOutFrequency(clock);
            clock = computeMaxOutputFrequency(sourceClock, isPWS);
            maxOutputClock = clock;
            model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
            viewer.setMaxOutFrequency(clock);
            clock = computeAverageOutputFrequency(sourceClock, isPWS);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
            viewer.setOutputFrequency(clock); 
                       
            // In PFM mode getIncrement skips the doubling: an average of 16e6 × 32767 / 2^20 ≈
            // 499977.11 Hz maps straight back to 32767.
            long increment = getIncrement(model.getSelectedInitializer(), sourceClock, clock, isPWS);
            if (hasNCOINCU){
                model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
            }
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
            model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
            viewer.setIncrement(Long.toString(increment));
                        
            String time = computeTon(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            String freq = getAccumulatorFrequencyString(computeAccumulatorFrequency(sourceClock, isPWS, increment));
            model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
            viewer.setAccumulatorFrequency(freq);
            

        } else if (property.equals(SETTING_PFM_WIDTH)) {
            // A pulse-width change alters only the on/off split, so frequencies and increment stay
            // as they are and only Ton and Toff are recomputed from stored values.
            double clock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_OUTPUT_CLOCK));
            sourceClock = Double.parseDouble(model.getSelectedInitializer().getAdditionalSettingOption(SETTING_NCO_CLOCK));
            String time = computeTon(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
            viewer.setTon(time);
            time = computeToff(sourceClock, clock);
            model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
            viewer.setToff(time);
            
        } else if (property.equals(SETTING_OUTPUT_ENABLE)) {
            // Enabling the output reserves the NCOx pin, or alerts if it is taken. Disabling
            // releases the pin only when no other initializer has its output enabled, and always
            // raises the missing-pin alert.
            if (option.equals(OPTION_OUTPUT_ENABLED)) {
                if(this.pinNCOOUT == null) {
                    String pinName = "NCO" + model.getInstanceNumber();
                    if (PCGManager.getManager().isPinAvailable(pinName, moduleBase)) {
                        Pin pin = PCGManager.getManager().requestPin(pinName, moduleBase);
                        setNCOOUTPin(pin, pinName);
                        viewer.enableNCOOutput(true);
                        removeAlert(ALERT_ID_NO_NCOOUT_PIN);
                        removeAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE);
                    } else {
                        reportAlert(ALERT_ID_NO_NCOOUT_PIN_AVAILABLE, ALERT_MESSAGE_NO_NCOOUT_PIN_AVAILABLE);
                        viewer.enableNCOOutput(false);
                    }
                }
            } else {                
                if (pinNCOOUT != null && !model.anyInitializerExceptSelectedUsesByAlias(SETTING_OUTPUT_ENABLE, OPTION_OUTPUT_ENABLED)) 
                {
            		PCGManager.getManager().releasePin(pinNCOOUT);
            		pinNCOOUT = null;
                    viewer.enableNCOOutput(false);
            	}    
            	reportAlert(ALERT_ID_NO_NCOOUT_PIN, ALERT_MESSAGE_NO_NCOOUT_PIN);
            }
          }
        //store the setting in the selected initializer
        model.updateSelectedInitializerByAlias(property, option.toString());
        
    }

    /**
     * Only clockChanged is handled, and only initializers whose source contains "FOSC" are
     * affected. Each match is selected and shown first, since computeTon and computeToff read the
     * viewer, then its derived values are recomputed and redisplayed. Regeneration is queued even
     * when nothing matched.
     */
    public void pcgSettingChanged(PCGEvent evt) {
        if (evt.getEventType().equals("clockChanged")){
            List<Initializer> initializers = model.getInitializers();
            for (int i=0; i < initializers.size() ; i++){
                Initializer init = initializers.get(i);
                if (init.getOptionByAlias(SETTING_CLOCK_SRC).contains("FOSC")) {
                    model.setSelectedInitializer(i);
                    displayCurrentInitializerSettings();
                    // FOSC sources follow the system clock, so sourceClock is refreshed from
                    // PCGManager for each match.
                    this.sourceClock = PCGManager.getManager().getClockFrequency();
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_NCO_CLOCK, Double.toString(this.sourceClock));
                    
                    String pws = model.getSelectedInitializer().getOptionByAlias(SETTING_PFMFDC_MODE);
                    boolean isPWS = false;
                    if (pws.equals(OPTION_PFM_MODE)) {
                        isPWS = true;
                    }
            
                    double clock = computeMinOutputFrequency(sourceClock, isPWS);
                    minOutputClock = clock;
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_MIN_OUT_CLOCK, Double.toString(clock));
                    viewer.setMinOutFrequency(clock);
                    clock = computeMaxOutputFrequency(sourceClock, isPWS);
                    maxOutputClock = clock;
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_MAX_OUT_CLOCK, Double.toString(clock));
                    viewer.setMaxOutFrequency(clock);  
                    clock = computeAverageOutputFrequency(sourceClock, isPWS);
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_OUTPUT_CLOCK, Double.toString(clock));
                    viewer.setOutputFrequency(clock);
                    // Here Ton and Toff are computed before the increment; neither one depends on
                    // it.
                    String time = computeTon(sourceClock, clock);
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_TON, time);
                    viewer.setTon(time);
                    time = computeToff(sourceClock, clock);
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_TOFF, time);
                    viewer.setToff(time);
                    long increment = getIncrement(model.getSelectedInitializer(), sourceClock, clock, isPWS);
                    if (hasNCOINCU){
                        model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_UPPER, Long.toString((increment >> 16) & 0x0F));
                    }
                    model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_HIGH, Long.toString((increment >> 8) & 0xFF));
                    model.getSelectedInitializer().setOptionByAlias(SETTING_INCREMENT_LOW, Long.toString(increment & 0xFF));
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_INCREMENT, Long.toString(increment));
                    viewer.setIncrement(Long.toString(increment));
                    String freq = getAccumulatorFrequencyString(computeAccumulatorFrequency(sourceClock, isPWS, increment));
                    model.getSelectedInitializer().setAdditionalSetting(SETTING_ACCUMULATOR_FREQUENCY, freq);
                    viewer.setAccumulatorFrequency(freq);  
                    String noe = "";
                    if(hasNOE){
                    	noe = init.getOptionByAlias(SETTING_OUTPUT_ENABLE);
                    }
                    // Redisplays row i from init after the recomputation, so the viewer shows the
                    // updated values.
                    viewer.displayCurrentInitializerSettings(i,
                        init.getAdditionalSettingOption(SETTING_NCO_ENABLE), noe,
                        init.getOptionByAlias(SETTING_OUTPUT_POLARITY),
                        init.getOptionByAlias(SETTING_PFMFDC_MODE), 
                        init.getOptionByAlias(SETTING_PFM_WIDTH),
                        init.getOptionByAlias(SETTING_CLOCK_SRC),
                        init.getAdditionalSettingOption(SETTING_NCO_CLOCK),
                        init.getAdditionalSettingOption(SETTING_EXTERNAL_CLOCK),
                        init.getAdditionalSettingOption(SETTING_MIN_EXT_CLOCK),
                        init.getAdditionalSettingOption(SETTING_MAX_EXT_CLOCK),
                        init.getAdditionalSettingOption(SETTING_OUTPUT_CLOCK),
                        init.getAdditionalSettingOption(SETTING_MIN_OUT_CLOCK),
                        init.getAdditionalSettingOption(SETTING_MAX_OUT_CLOCK),                      
                        init.getAdditionalSettingOption(SETTING_TON),
                        init.getAdditionalSettingOption(SETTING_TOFF),
                        init.getAdditionalSettingOption(SETTING_ACCUMULATOR_FREQUENCY),
                        init.getAdditionalSettingOption(SETTING_INCREMENT));
                }         
        
            }
            addToGenerateList();
            this.needsFocus();
        }
        
    }
    
    
    /**
     * Scales a value by its unit label: "kHz" × 1e3 and "MHz" × 1e6, and any other label,
     * including "Hz", returns the value unchanged. Labels are case-sensitive; (2.5, "MHz") gives
     * 2500000.0.
     */
    private double getFrequencyDouble(double value, String unit) {
        if (unit.equals("kHz")) {
            return value * 1E3;
        } else if (unit.equals("MHz")) {
            return value * 1E6;
        }
        return value;
    }

    /**
     * Reads the static useInterrupt flag, not the model's interrupt setting.
     */
    public boolean getUseInterrupt(){
        return useInterrupt;
    }
    
    public void setUseInterrupt(boolean use){
        useInterrupt = use;
    }
    
    /**
     * Required by ModuleEventListener; no module event changes this mode's state.
     */
    public void moduleChanged(ModuleEvent event) {
    }

    /**
     * Accumulator overflow rate, inputClock × increment / 2^20; 16 MHz with increment 65535 gives
     * about 999984.74 Hz.
     */
    private double computeAccumulatorFrequency(double inputClock, boolean pws, long increment) {
        int accWidth = SETTING_ACCUMULATOR_WIDTH_DEFAULT;
        double outfreq = inputClock * increment / Math.pow(2, accWidth);
        return outfreq;
    }
    
    /**
     * Uses MHz from 1e6 up, kHz from 1e3 up and Hz below that, rounded to two decimals: 999984.74
     * becomes "999.98 kHz", while exactly 1e6 becomes "1.0 MHz" because Double.toString keeps one
     * decimal.
     */
    private String getAccumulatorFrequencyString(double freq) {        
        String hz = " Hz";
        if (freq >= 1E6) {
            freq = freq / 1E6;
            hz = " MHz";
        }else if (freq >= 1E3) {
            freq = freq / 1E3;
            hz = " kHz";
        }
        return Double.toString(roundTwoDecimals(freq)) + hz;
    }
    
    /**
     * Lowest output uses increment 1; fixed duty (pws false) halves the accumulator rate. At 16
     * MHz this is 15.26 Hz in PFM mode and 7.63 Hz otherwise.
     */
    private double computeMinOutputFrequency(double inputClock, boolean pws) {
        double outfreq = computeAccumulatorFrequency(inputClock, pws, SETTING_MIN_INCREMENT);
        if (!pws) {
            outfreq = outfreq / 2;
        }
        return outfreq;        
    }
    
    /**
     * Highest output uses the largest increment for the device width; at 16 MHz in fixed-duty mode
     * this is 499992.37 Hz with 16 bits or 7999992.37 Hz with 20 bits.
     */
    private double computeMaxOutputFrequency(double inputClock, boolean pws) {
        double outfreq = computeAccumulatorFrequency(inputClock, pws, (hasNCOINCU)? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT);
        if (!pws) {
            outfreq = outfreq / 2;
        }
        return outfreq;        
    }
    
    /**
     * Middle output uses increment (max + 1) / 2 − 1, i.e. 32767 or 524287. At 16 MHz, fixed duty,
     * 16 bits, this gives 249988.56 Hz, which the handlers use as the reset output.
     */
    private double computeAverageOutputFrequency(double inputClock, boolean pws) {
        double outfreq = computeAccumulatorFrequency(inputClock, pws, (1 + ((hasNCOINCU)? SETTING_MAX_20b_INCREMENT : SETTING_MAX_16b_INCREMENT))/2 - 1);
        if (!pws) {
            outfreq = outfreq / 2;
        }
        return outfreq;        
    }
    
    /**
     * Formats seconds with %g (six significant digits) and picks the unit from how many ×10 steps
     * bring the value to at least 1: no step means s, 1–3 ms, 4–6 us, more than 6 ns. Zero or
     * negative time goes straight to ns. For example, 2e-6 needs 6 steps and gives "2.00000 us".
     */
    private String getTimeFromDoubleAsString(double time) {
           String toDisplay = "";
           String units = "";
           double shiftedTime = time;

           int counter = 0;
           if (time > 0.0) {
               while (shiftedTime < 1) {
                   shiftedTime *= 10;
                   counter++;
              }
            }else {
               counter = 7;
            }

           if (counter == 0) {
               toDisplay = String.format("%g", time);
               units =  " s";
            }else if (counter > 6){
               toDisplay = String.format("%g", time * 1E9);
               units =  " ns";
            }else if (counter > 3){
               toDisplay = String.format("%g", time * 1E6);
               units =  " us";
            } else{
               toDisplay = String.format("%g", time * 1E3);
               units =  " ms";
            }
           return toDisplay + units;
    }

    /**
     * High time within one output period. In PFM mode it is the selected pulse width in input
     * clocks, e.g. 8_clk at 16 MHz is 8 × 62.5 ns = 500 ns, and the viewer warning shows when that
     * exceeds the output period; otherwise it is half the period, e.g. 2 us at 250 kHz. PFM state
     * and width are read from the viewer, not from the initializer.
     */
    private String computeTon(double inputClock, double outputClock) {
        boolean pfmEnabled = viewer.isPfmModeSelected();
        double ton;
        double outputClockPeriod = 1 / outputClock;
        if (pfmEnabled) {
            double inputClockPeriod = 1 / inputClock;
            int clocks = Integer.parseInt(viewer.getPulseWidthOption().toString().replaceAll("_clk", ""));
            ton = clocks * inputClockPeriod;
            if (ton > outputClockPeriod) {
                viewer.showPFMWarning(true);
            }else {
                viewer.showPFMWarning(false);
            }
         }else{
            ton = outputClockPeriod/2.0;
        }    
        return getTimeFromDoubleAsString(ton);
    }
    
    /**
     * Low time is the output period minus the PFM pulse, e.g. 4 us − 500 ns = 3.5 us at 250 kHz,
     * or half the period in fixed-duty mode. A pulse longer than the period gives a negative time,
     * which getTimeFromDoubleAsString formats in ns.
     */
    private String computeToff(double inputClock, double outputClock) {
        boolean pfmEnabled = viewer.isPfmModeSelected();
        double toff;
        double inputClockPeriod = 1 / inputClock;
        double outputClockPeriod = 1 / outputClock;
        if (pfmEnabled) {
            int clocks = Integer.parseInt(viewer.getPulseWidthOption().toString().replaceAll("_clk", ""));
            toff = outputClockPeriod - (clocks * inputClockPeriod);
        }else {
            toff = outputClockPeriod/2.0;
        }
        return getTimeFromDoubleAsString(toff);
    }
    
    /**
     * Inverts the accumulator formula as floor(outClock × 2^20 / ncoClock). Fixed-duty mode then
     * doubles the result, adds one and clamps to the device maximum: 250 kHz at 16 MHz gives
     * 16384, then 32769. Only the fixed-duty result is clamped.
     */
    private long getIncrement(Initializer init, double ncoClock, double outClock, boolean pws) {     
        long increment = (long) (outClock * Math.pow(2, SETTING_ACCUMULATOR_WIDTH_DEFAULT)/ncoClock);
        if (!pws) {
            increment = increment*2 + 1;
            if (hasNCOINCU && increment > SETTING_MAX_20b_INCREMENT) {
                increment = SETTING_MAX_20b_INCREMENT;
            }else if (!hasNCOINCU && increment > SETTING_MAX_16b_INCREMENT) {
                increment = SETTING_MAX_16b_INCREMENT;
            }
        }
        return increment;
    }

    /**
     * Formats with pattern "#.##" and a forced '.' separator so that Double.valueOf can parse the
     * text under any default locale; DecimalFormat's default HALF_EVEN rounding applies, e.g.
     * 999.98474 becomes 999.98.
     */
    private double roundTwoDecimals(double d) {
    	DecimalFormat df = new DecimalFormat("#.##");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        return Double.valueOf(df.format(d));
    }
    
    
    /**
     * Takes the pin as a digital input named after the NCO clock function, with a low starting
     * value and the weak pull-up off.
     */
    private void setNCOCLKPin(Pin pin, String pinName) {
        pinNCOCLK = pin;
        pinNCOCLK.setCustomName(pinName);
        pinNCOCLK.setDirection(Pin.INPUT);
        pinNCOCLK.setDigital(true);
        pinNCOCLK.setStartingValue(false);
        pinNCOCLK.setWpuEnable(false);
    }
    
    /**
     * Same setup as the clock pin, but as a digital output named after the NCO output function.
     */
    private void setNCOOUTPin(Pin pin, String pinName) {
        pinNCOOUT = pin;
        pinNCOOUT.setCustomName(pinName);
        pinNCOOUT.setDirection(Pin.OUTPUT);
        pinNCOOUT.setDigital(true);
        pinNCOOUT.setStartingValue(false);
        pinNCOOUT.setWpuEnable(false);
    } 
    

}
