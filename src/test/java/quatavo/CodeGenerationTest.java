/*
 * Opens NCO1, sets controls through the viewer, has the host generate into a temporary folder, and
 * reads back the C source and header to check register values, function signatures and the ISR.
 * Generation takes the mode off the host's generate list, and a later edit puts it back.
 */
package quatavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quatavo.Ncov1DefaultMode.*;

import com.microchip.mplab.modules.pcg.core.Devices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The host renders the templates into nco1.c and nco1.h. */
public class CodeGenerationTest extends ModeFixture {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String generate(String fileName) throws IOException {
        // The collection that generateCode returns must be empty before the file is read.
        assertTrue(host().generateCode(folder.getRoot()).isEmpty());
        return read(fileName);
    }

    private String read(String fileName) throws IOException {
        // Files are decoded as UTF-8 from the temporary folder root.
        return new String(Files.readAllBytes(new File(folder.getRoot(), fileName).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theDriverWritesTheInitializersRegisters() throws IOException {
        open(Devices.nco1With16BitIncrement());
        type(viewer.outClockField, "100000");
        viewer.enableBox.doClick();
        viewer.interruptBox.doClick();
        String code = generate("nco1.c");
        String header = read("nco1.h");
        assertTrue(code.contains("void NCO1_InitializerDefault(void)"));
        assertTrue(code.contains("NCO1CON = 0x00;"));
        // 100000 Hz gives increment 13107, which is 0x3333, so the high and low bytes both read
        // 0x33.
        assertTrue(code.contains("NCO1INCH = 0x33;"));
        // The index comparison checks that the enable write comes after the increment bytes.
        assertTrue(code.indexOf("NCO1CONbits.N1EN = 1;") > code.indexOf("NCO1INCL = 0x33;"));
        assertTrue(code.contains("void NCO1_ISR(void)"));
        assertTrue(header.contains("void NCO1_InitializerDefault(void);"));
        assertTrue(header.contains("void NCO1_ISR(void);"));
        assertFalse(host().getGenerateList().contains(mode));

        // a later change queues generation again
        viewer.polarityBox.setSelectedItem(OPTION_OUTPUT_ACTIVELO);
        assertTrue(host().getGenerateList().contains(mode));
        viewer.enableBox.doClick();
        viewer.interruptBox.doClick();
        // The polarity is now active low, and enable and interrupt are turned back off. The
        // control byte reads 0x10, and neither the enable line nor the ISR is written.
        code = generate("nco1.c");
        assertTrue(code.contains("NCO1CON = 0x10;"));
        assertFalse(code.contains("N1EN"));
        assertFalse(code.contains("NCO1_ISR"));
    }

    @Test
    public void theTwentyBitIncrementFillsItsThreeRegisters() throws IOException {
        open(Devices.nco1With20BitIncrement());
        assertEquals("8", selected().getOptionByAlias(SETTING_INCREMENT_UPPER));
        assertTrue(generate("nco1.c").contains("NCO1INCU = 0x08;"));

        // FDC mode recomputes the 20-bit range; an output above it takes the largest increment
        viewer.modeBox.setSelectedItem(OPTION_FDC_MODE);
        type(viewer.outClockField, "90000000");
        assertEquals("1048575", selected().getAdditionalSettingOption(SETTING_INCREMENT));
        String code = generate("nco1.c");
        // 1048575 is 2^20 - 1, i.e. 0xFFFFF, which splits into upper byte 0x0F and high and low
        // bytes 0xFF.
        assertTrue(code.contains("NCO1INCU = 0x0F;"));
        assertTrue(code.contains("NCO1INCH = 0xFF;"));
        assertTrue(code.contains("NCO1INCL = 0xFF;"));
    }
}
