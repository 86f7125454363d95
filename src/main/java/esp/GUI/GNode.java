/*
 * Holds the screen geometry of one sensor node (rounded rectangle, connector line and text anchor)
 * and paints it. MainPanel fills in rect, line and textId during its layout pass, then calls the
 * draw methods from paintComponent. Every heat map is rendered into one static image and copied to
 * the node's corner, so all instances share that buffer. The colour of each heat-map cell is an
 * inverse-square-distance weighted average of clamped sensor readings.
 */
package esp.GUI;

import esp.Connection.Node;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

public class GNode{
	/**
	 * Sized to exactly one node rectangle; each drawHeatMap call overwrites it completely before
	 * copying it out.
	 */
	private static final BufferedImage heatmapImage = new BufferedImage(MainPanel.RECTANGLE_WIDTH, MainPanel.RECTANGLE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
	private static final Graphics2D gImage = heatmapImage.createGraphics();

	protected final String id;
	protected final int botNodeIndex;//Index in the gNodes[] of MainPanel
	protected final int rightNodeIndex;//Index in the gNodes[] of MainPanel
	protected final int tickOffset;
	/**
	 * Not final: MainPanel.bufferSwapNeeded swaps in fresh readings without rebuilding the node.
	 */
	protected short[] sensorsForce;

	protected final Vec2 textId = new Vec2(0,0);
	protected final RoundRectangle2D rect = new RoundRectangle2D.Double(0,0,0,0,20,20);
	protected final Line2D line = new Line2D.Double(0,0,0,0);

	public GNode(Node node) {
		this.sensorsForce = node.sensorsForce;
		this.botNodeIndex = node.botNodeIndex;
		this.rightNodeIndex = node.rightNodeIndex;
		this.id = node.id;
		this.tickOffset =node.getTickOffset();
	}

	/**
	 * Compares identity and tree links only, not sensor values, so changing readings never force a
	 * relayout.
	 */
	public boolean cmp(GNode guiNode) {
		return id.equals(guiNode.id) && botNodeIndex == guiNode.botNodeIndex && rightNodeIndex == guiNode.rightNodeIndex;
	}

	/**
	 * x and y are pixel positions inside this node's rectangle; every sensor of each nearby node
	 * adds value times 1/d², and the sum is divided by the total weight.
	 */
	private double calculateHeatMapIntensity(double x, double y, GNode[] nodes) {
		double intensity = 0;
		double totalWeight = 0;

		// Null means only this node's own sensors are used, which is what draw passes when heat
		// maps are not combined.
		if (nodes == null) {
			nodes = new GNode[] { this };
		}

		for (GNode node : nodes) {
			// Adding this difference to dx and dy moves the sample point into the other node's
			// frame, so its sensors are measured from the right place.
			double nodeDistanceX = rect.getX() - node.rect.getX();
			double nodeDistanceY = rect.getY() - node.rect.getY();

			// Skip this node if it's too far from the current node
			if (Math.abs(nodeDistanceX) > MainPanel.RECTANGLE_WIDTH + MainPanel.NODES_NODES_DEFAULT_MARGIN || Math.abs(nodeDistanceY) > MainPanel.RECTANGLE_HEIGHT + MainPanel.NODES_NODES_DEFAULT_MARGIN) {
				// Only direct neighbours count: more than one rectangle plus the default margin
				// apart is skipped.
				continue;
			}

			for (int i = 0; i < node.sensorsForce.length; i++) {
				// Readings saturate at a tenth of MAX_FORCE; a reading of MAX_FORCE/20 gives 0.5.
				double value = ((double)node.sensorsForce[i] / Node.MAX_FORCE) * 10;
				if (value > 1)
					value = 1;
				// Sensor positions are scaled by the rectangle size, so entries act as fractions
				// of it.
				double sensorX = Node.SENSOR_POSITIONS[i][0] * MainPanel.RECTANGLE_WIDTH;
				double sensorY = Node.SENSOR_POSITIONS[i][1] * MainPanel.RECTANGLE_HEIGHT;

				double dx = x - sensorX + nodeDistanceX;
				double dy = y - sensorY + nodeDistanceY;

				double distanceSquared = dx * dx + dy * dy;

				// A sample that lands exactly on a sensor would get infinite weight, so it is
				// skipped.
				if (distanceSquared == 0) continue;

				double weight = 1.0 / distanceSquared;
				intensity += weight * value;
				totalWeight += weight;
			}
		}
		return intensity / totalWeight;
	}

	/**
	 * Intensity 0 gives pure green, 1 gives pure red, and 0.5 gives (127, 127, 0).
	 */
	private Color getHeatMapColor(double intensity) {
		int r = (int) (255 * intensity);
		int g = (int) (255 * (1 - intensity));
		return new Color(r, g, 0);
	}

	protected void drawHeatMap(Graphics2D g2d, GNode nodes[]) {
		// Samples the top-left pixel of each 5×5 cell: 30 by 24 cells for a 150×120 rectangle.
		for (int x = 0; x < MainPanel.RECTANGLE_WIDTH; x += MainPanel.HEAT_MAP_GRID_SIZE) {
			for (int y = 0; y < MainPanel.RECTANGLE_HEIGHT; y += MainPanel.HEAT_MAP_GRID_SIZE) {
				gImage.setColor(getHeatMapColor(calculateHeatMapIntensity(x, y , nodes)));
				gImage.fillRect(x, y, MainPanel.HEAT_MAP_GRID_SIZE, MainPanel.HEAT_MAP_GRID_SIZE);
			}
		}
		g2d.drawImage(heatmapImage, (int) rect.getX(), (int) rect.getY(), null);
	}

	protected void drawRectOutline(Graphics2D g2d) {
		g2d.setStroke(new BasicStroke(5));

		g2d.setColor(Color.BLACK);
		g2d.setColor(new Color(0x11, 0x91, 0x68, 255));
		g2d.draw(rect);
	}

	protected void drawID(Graphics2D g2d) {
		g2d.setPaint(Color.BLACK);
		g2d.setFont(MainPanel.ID_FONT);
		g2d.drawString("Id:  " + id, (int) textId.x, (int) textId.y);
	}

	protected void drawMoreData(Graphics2D g2d) {
		g2d.setPaint(Color.BLACK);
		g2d.setFont(MainPanel.SENSORS_FONT);
		// Text lines are stacked below the ID line using the two font sizes.
		g2d.drawString("Tick offset: " + tickOffset, (int) textId.x, (int) textId.y + MainPanel.ID_FONT.getSize());
		for (int j = 0; j < sensorsForce.length; j++) {
			g2d.drawString("Sensor_" + j + ": " + sensorsForce[j], (int) textId.x, (int) textId.y + MainPanel.ID_FONT.getSize() + (2 + j) * MainPanel.SENSORS_FONT.getSize());
		}
	}

	protected void drawConnection(Graphics2D g2d) {
		g2d.setColor(Color.GRAY);
		g2d.setColor(new Color(0x33, 0x9D, 0x46, 255));
		g2d.setColor(new Color(0xEA, 0x37, 0xD2, 255));
		g2d.setStroke(new BasicStroke(5));
		g2d.draw(line);
	}
}
