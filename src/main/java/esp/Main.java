/*
 * Starts the application: it opens the window, shows a built-in test layout of nodes, and adds the
 * recorder's trigger and record controls and the serial port and frequency drop-downs to the menu.
 * It then runs the serial loop on the main thread, handing each complete node set to the panel for
 * display and to the recorder.
 */
package esp;

import esp.Connection.Node;
import esp.Connection.Serial;
import esp.GUI.MainPanel;
import esp.SensorsValueMapper.Mapper;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class Main {
    /**
     * The main application frame
     */
    private static final JFrame frame = new JFrame("Window");

    /**
     * Main panel containing the rendered scene
     */
    private static final MainPanel mainPanel = new MainPanel();

    /**
     * Recorder object
     */
    private static final CSVRecorder rec = new CSVRecorder();

    public static void main(String[] args) {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1200, 1000);
        frame.setLocationRelativeTo(null);
        frame.add(mainPanel);
        frame.setVisible(true);

        // The fixed test layout is drawn until the first real node set arrives.
        mainPanel.addNodes(Node.getTestNodes());
        mainPanel.addMenuItem(new JLabel("Trigger:"));
        mainPanel.addMenuItem(rec.getTriggerSelectionDropDown());
        mainPanel.addMenuItem(rec.getRecordButton());

        Serial serial = new Serial() {
            @Override
            public void getData(Node[] nodes) {
                mainPanel.addNodes(nodes);
                // This runs on the thread that called serial.run, not the Swing event thread.
                rec.addNodes(nodes);
            }
        };
        mainPanel.addMenuItem(new JLabel("Port:"));
        mainPanel.addMenuItem(serial.getPortSelectionDropDown());
        mainPanel.addMenuItem(new JLabel("Freq:"));
        mainPanel.addMenuItem(serial.getFrequencySelectionDropDown());

        new Mapper();

        // run loops forever, so this call never returns.
        serial.run();
    }
}
