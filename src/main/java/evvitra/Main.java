package evvitra;

import java.awt.Dimension;

import javax.swing.JFrame;

public class Main {

    /**
     * Sets the SDK directory (the working directory), then shows PanelPrincipalH, which starts
     * capture, with the page address given as the first argument.
     */
    public static void main(String [] args) {
        Util.setFingerprintSDKNativeDirectory(".");
        PanelPrincipalH panel = new PanelPrincipalH("s", args[0]);
        // The panel's null layout gives it no size of its own.
        panel.setPreferredSize(new Dimension(210, 250));
        JFrame frame = new JFrame("Huella");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
    }
}
