/*
 * The example: does the host's part for NCO1 of the 16-bit device of the stand-in. It opens the
 * mode, shows its viewer with the module's alerts under it, and generates the driver into the
 * folder given as the first argument (else generated/).
 */
package com.microchip.mplab.modules.pcg.core;

import quatavo.Ncov1DefaultMode;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Example {

    public static void main(String[] args) {
        File folder = new File(args.length > 0 ? args[0] : "generated");
        SwingUtilities.invokeLater(() -> {
            Ncov1DefaultMode mode = new Ncov1DefaultMode(Devices.nco1With16BitIncrement());
            mode.enableMode();
            mode.additionalActions();

            JTextArea alerts = new JTextArea(4, 60);
            alerts.setEditable(false);
            alerts.setText(String.join("\n", mode.getAlerts()));
            mode.getViewer().addViewerListener(e -> alerts.setText(String.join("\n", mode.getAlerts())));

            JLabel status = new JLabel(" ");
            JButton generate = new JButton("Generate");
            generate.addActionListener(e -> {
                List<String> errors = PCGManager.getManager().generateCode(folder);
                status.setText(errors.isEmpty() ? "Wrote nco1.c and nco1.h to " + folder.getAbsolutePath()
                        : String.join("; ", errors));
            });
            JPanel bottom = new JPanel(new BorderLayout());
            bottom.add(alerts, BorderLayout.CENTER);
            bottom.add(generate, BorderLayout.EAST);
            bottom.add(status, BorderLayout.SOUTH);

            JFrame frame = new JFrame(mode.getModuleName() + " - " + mode.getConfigurationDescription());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(mode.getViewer(), BorderLayout.CENTER);
            frame.add(bottom, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
