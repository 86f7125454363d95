/*
 * Each test hands rounds to a MainPanel sized 1200 by 1000 through show and acts on it on the
 * event thread. It then paints the panel into an image and samples colours. With the margin on,
 * pixel() takes the middle of a grid cell 175 wide and 145 high. The root lays out at cell (1,1),
 * its right neighbour at (2,1) and its bottom neighbour at (1,2). A tile with every reading 4095
 * paints red, and the other tiles here paint green.
 */
package esp.GUI;

import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import esp.Connection.Frames;
import esp.Connection.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;

/**
 * Drives MainPanel through its menu items and mouse handlers, and reads what it paints.
 */
class MainPanelTest {
	private static final Color GREEN = new Color(0, 255, 0);
	private static final Color RED = new Color(255, 0, 0);

	private final MainPanel panel = new MainPanel();

	@Test
	void aDraggedTileIsSavedAndOpened(@TempDir Path dir) throws Exception {
		show(new Node("A", 0, 0));
		// Pressed in the middle of cell (1,1) and dragged 100 pixels right, the tile is painted in
		// cell (2,1).
		mouse(BUTTON1, 250, 205, 350, 205);
		assertEquals(GREEN, pixel(2, 1));
		File file = dir.resolve("layout").toFile();
		choose("Save", file);
		SwingUtilities.invokeAndWait(() -> button(panel, "New").doClick());
		// After New the tile is painted at cell (1,1) again, and opening the saved file puts it
		// back at (2,1).
		assertEquals(GREEN, pixel(1, 1));
		assertNotEquals(GREEN, pixel(2, 1));
		choose("Open", file);
		assertEquals(GREEN, pixel(2, 1));
		assertNotEquals(GREEN, pixel(1, 1));
	}

	@Test
	void aMiddleDragMovesEveryTile() throws Exception {
		show(new Node("A", 2, 1), new Node("B", 0, 0), new Node("C", 0, 0));
		// The middle-button drag starts away from the tiles and shifts all of them 50 right and 30
		// down.
		mouse(BUTTON2, 600, 600, 650, 630);
		assertEquals(GREEN, at(360, 235));
		// Points one pitch apart, 175 across and 145 down, find both neighbours moved along with
		// the root.
		assertEquals(GREEN, at(360 + 175, 235));
		assertEquals(GREEN, at(360, 235 + 145));
		assertNotEquals(GREEN, at(190, 205));
	}

	@Test
	void tilesAreHeatMapsLaidOutAsATree() throws Exception {
		show(Frames.node(0, 1, 2, 1), Frames.node(1, 2, 0, 0, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095),
				Frames.node(2, 3, 0, 0));
		assertEquals(GREEN, pixel(1, 1));
		assertEquals(RED, pixel(2, 1));
		assertEquals(GREEN, pixel(1, 2));
		SwingUtilities.invokeAndWait(() -> button(panel, "Margin").doClick());
		// With the margin off the pitch is 150 by 120, so the right neighbour's middle sits at
		// (375, 180).
		assertEquals(RED, at(2 * 150 + 75, 120 + 60));
		assertEquals(GREEN, at(150 + 75, 2 * 120 + 60));
		SwingUtilities.invokeAndWait(() -> {
			// The margin goes back on, so pixel() holds again. With Combine heat map on, the
			// root's middle is no longer plain green.
			button(panel, "Margin").doClick();
			button(panel, "Combine heat map").doClick();
		});
		assertNotEquals(GREEN, pixel(1, 1));
	}

	@Test
	void aClickOpensTheSensorGraph() throws Exception {
		show(Frames.node(0, 1, 0, 0));
		// A press and release at one point count as a click, which shows a SensorGraph titled with
		// the node ID.
		mouse(BUTTON1, 250, 205, 250, 205);
		Window graph = null;
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof SensorGraph g && g.getTitle().equals("Node Id: 0A-00-01")) {
				graph = window;
			}
		}
		Node next = Frames.node(0, 1, 0, 0, 100, 600, 1100, 1600, 2100, 2600, 3100, 3600);
		show(next);
		XYDataset series = ((ChartPanel) ((SensorGraph) graph).getContentPane()).getChart().getXYPlot().getDataset();
		for (int i = 0; i < Node.SENSOR_COUNT; i++) {
			// The last point of each sensor's series equals the force carried by the node of the
			// newer round.
			assertEquals(next.sensorsForce[i], series.getYValue(i, series.getItemCount(i) - 1));
		}
		graph.dispose();
	}

	/**
	 * Hands a round to the panel and waits until the event thread has laid it out.
	 */
	private void show(Node... round) throws Exception {
		panel.setSize(1200, 1000);
		panel.addNodes(round);
		// This empty task returns only after the event thread has run whatever addNodes queued
		// before it.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Presses a button at one point, drags to another if it differs, and releases there.
	 */
	private void mouse(int button, int x0, int y0, int x1, int y1) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, button));
			// No drag event is sent when the points match, so the press and release read as a
			// click.
			if (x0 != x1 || y0 != y1) {
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 0, false, button));
			}
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, button));
		});
	}

	/**
	 * Picks a File menu item and approves the file chooser it shows with the given file.
	 */
	private void choose(String item, File file) throws Exception {
		// invokeLater is used because the chooser is modal and would hold invokeAndWait until it
		// closed.
		SwingUtilities.invokeLater(() -> button(panel, item).doClick());
		JFileChooser chooser = null;
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog dialog) {
					// The showing dialog's first content component is taken as the chooser, polled
					// up to 100 times, 50 ms apart.
					chooser = (JFileChooser) dialog.getContentPane().getComponent(0);
				}
			}
		}
		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> {
			shown.setSelectedFile(file);
			shown.approveSelection();
		});
		// Two empty round trips let the events queued by the approval, and those they queue in
		// turn, run before the asserts.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * @return The colour painted at the middle of a cell, with the margin on
	 */
	private Color pixel(int x, int y) throws Exception {
		return at(x * 175 + 75, y * 145 + 60);
	}

	/**
	 * @return The colour the panel paints at a point
	 */
	private Color at(int x, int y) throws Exception {
		BufferedImage image = new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB);
		// Painting into an opaque RGB image gives colours with alpha 255, which match GREEN and
		// RED.
		SwingUtilities.invokeAndWait(() -> panel.paintComponent(image.createGraphics()));
		return new Color(image.getRGB(x, y));
	}

	/**
	 * @return The button, menu item or check box with the given text under a container
	 */
	private static AbstractButton button(Container container, String text) {
		// A JMenu keeps its items in its popup, so getMenuComponents is searched instead of
		// getComponents.
		Component[] children = container instanceof JMenu menu ? menu.getMenuComponents() : container.getComponents();
		for (Component child : children) {
			if (child instanceof AbstractButton button && text.equals(button.getText())) {
				return button;
			}
			if (child instanceof Container inner && button(inner, text) instanceof AbstractButton button) {
				return button;
			}
		}
		return null;
	}
}
