/*
 * Shows the node tree as a grid of heat-map tiles that the user can drag, pan, save and load.
 * addNodes may be called from any thread and posts its work to the event thread. There it builds
 * GNodes, creates a NodeData for each new id, and relayouts only when ids or links change.
 * updateNodes walks the tree from gNodes[0] through the bottom and right indices. It turns each
 * id's grid shift and drag offset into pixel geometry on the GNodes, which paintComponent then
 * draws. Button 1 drags a node or opens its graph on a click, button 2 pans, and every checkbox
 * change triggers a relayout and repaint.
 */
package esp.GUI;

import esp.Connection.Node;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MainPanel extends JPanel {	
	public static final int RECTANGLE_WIDTH = 150;
	public static final int RECTANGLE_HEIGHT = 120;

	/**
	 * Connector ends sit at half the width or height, i.e. mid-edge.
	 */
	public static final int LINES_OFFSET_X = MainPanel.RECTANGLE_WIDTH/2;
	public static final int LINES_OFFSET_Y = MainPanel.RECTANGLE_HEIGHT/2;
	public static final int NODES_NODES_DEFAULT_MARGIN = 25;
	/**
	 * Extra diagonal shift given to each further node that lands on an already used grid cell.
	 */
	public static final int NODES_NODES_OFFSET = 10;

	public static final int HEAT_MAP_GRID_SIZE = 5;

	public static final Font ID_FONT = new Font("Arial",Font.PLAIN,15);
	public static final Font SENSORS_FONT = new Font("Arial",Font.PLAIN,9);

	//JPanel data
	private final JPanel menuBarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JPanel menuBarRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	private final JCheckBox checkBoxTransparent;
	private final JCheckBox checkBoxOutline;
	private final JCheckBox checkBoxMoreData;
	private final JCheckBox checkBoxMargin;
	private final JCheckBox checkBoxCombineHeatMap;

	// 	Display data
	private final Vec2 drawingOffset = new Vec2(0,0);//Drawing offset

	// Nodes data
	private GNode[] gNodes = new GNode[0];
	/**
	 * Keyed by node id, so positions survive replacement of gNodes; this map is what Save writes.
	 */
	private final HashMap<String, NodeData> nodesData = new HashMap<String, NodeData>();//Used to populate gNodes
	/**
	 * Counts how many nodes hold each grid coordinate during one layout pass.
	 */
	private final HashMap<Vec2, Integer> nodesAtPositionCount = new HashMap<Vec2,Integer>();//Used in updateNodes()

	//Mouse data
	private int button = MouseEvent.BUTTON1;
	/**
	 * -1 means no node is being dragged.
	 */
	private int selectedIndex = -1;
	/**
	 * Tells a click, which opens the graph, apart from a drag.
	 */
	private boolean mouseMoved = false;
	private final Vec2 lastPoint = new Vec2(0,0);

	//--------------------------------
	// MainPanel constructor
	//--------------------------------
	private JCheckBox addCheckBox(JComponent panel, String name, boolean defaultState){
		// Relayout is needed on every toggle because Margin changes the grid spacing.
		JCheckBox checkBox = new JCheckBox(name, defaultState);
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				updateNodes();
				repaint();
			}
		});
		panel.add(checkBox);
		return checkBox;
	}

	public MainPanel(){//GUI
		//Menu bar file settings/////
		JMenu fileMenu = new JMenu(" File  ");
		JMenuItem newFile = new JMenuItem("New");
		JMenuItem openFile = new JMenuItem("Open");
		JMenuItem saveFile = new JMenuItem("Save");

		newFile.addActionListener(e -> resetNodeData());
		openFile.addActionListener(e -> openFile());
		saveFile.addActionListener(e -> saveFile());

		fileMenu.add(newFile);
		fileMenu.add(openFile);
		fileMenu.add(saveFile);
		///////////////////////////////

		checkBoxTransparent = addCheckBox(menuBarLeft, "Transparent", false);
		checkBoxOutline = addCheckBox(menuBarLeft, "Enable outline", true);
		checkBoxMoreData = addCheckBox(menuBarLeft, "Show more data", false);
		checkBoxMargin = addCheckBox(menuBarLeft, "Margin", true);
		checkBoxCombineHeatMap = addCheckBox(menuBarLeft, "Combine heat map", false);


		JMenuBar menuBar = new JMenuBar();

		//super settings
		setLayout(new BorderLayout());
		add(menuBar, BorderLayout.NORTH);
		//

		//Adding menu bar elements to the menu bar
		menuBar.add(fileMenu);
		menuBar.add(menuBarLeft);
		menuBar.add(menuBarRight);
		//

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				mouseMoved = false;
				button = e.getButton();
				lastPoint.x = e.getX();
				lastPoint.y = e.getY();
				
				// The last matching index wins, which is the node drawn last and therefore on top.
				if(button == MouseEvent.BUTTON1) {
					for (int i = 0; i < gNodes.length; i++) {
						if (gNodes[i].rect.contains(e.getPoint())) {
							selectedIndex = i;
						}
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if(button == MouseEvent.BUTTON1) {
					if(selectedIndex < 0) return;
					
					NodeData nodeData = nodesData.get(gNodes[selectedIndex].id);
					if(!mouseMoved) {
						nodeData.startSensorGraph("Node Id: " + gNodes[selectedIndex].id);
					}

					// Snaps the drag to whole grid cells. With margin, one cell is 175 px, so a
					// 100 px drag rounds 0.57 to 1 cell and an 80 px drag rounds to 0. The pixel
					// offset is then cleared.
					nodeData.cor.x  += Math.round((float)nodeData.offset.x/(MainPanel.RECTANGLE_WIDTH +getNodeSpacing()));
					nodeData.cor.y += Math.round((float)nodeData.offset.y/(MainPanel.RECTANGLE_HEIGHT + getNodeSpacing()));
					nodeData.offset.x = nodeData.offset.y = 0;
					selectedIndex = -1;
				}
				
				updateNodes();
				repaint();
			}
		});

		addMouseMotionListener(new MouseAdapter(){
			@Override
			public void mouseDragged(MouseEvent e){
				mouseMoved = true;
				if(button == MouseEvent.BUTTON1 && selectedIndex >= 0){
					NodeData nodeData = nodesData.get(gNodes[selectedIndex].id);
					// The offset is stored per id; recSideUpdate passes it down, so the node's
					// whole subtree moves with it.
					nodeData.offset.x += e.getX() - lastPoint.x;
					nodeData.offset.y  += e.getY() - lastPoint.y;
				}
				if(button == MouseEvent.BUTTON2) {
					// The middle button pans everything by moving the root's base offset.
					drawingOffset.x += e.getX() - lastPoint.x;
					drawingOffset.y += e.getY() - lastPoint.y;
				}

				lastPoint.x = e.getX();
				lastPoint.y = e.getY();
				updateNodes();
				repaint();
			}
		});
	}

	//Reset positions of all nodes ( NodeData )
	private void resetNodeData(){
		// Clears every grid shift and drag offset, which restores the default tree layout.
		for(NodeData nodeData : nodesData.values()){
			nodeData.reset();
		}
		updateNodes();
		repaint();
	}

	private void saveFile() {
		JFileChooser fileChooser = new JFileChooser();
		int result = fileChooser.showSaveDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
				// The whole id map is written; sensorGraph is transient, so open graph windows are
				// not saved.
				oos.writeObject(nodesData);
				System.out.println("Data saved successfully.");
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, "Error saving file: " + ex.getMessage());
			}
		}
	}

	private void openFile() {
		JFileChooser fileChooser = new JFileChooser();
		int result = fileChooser.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
				// Only HashMap with its entry array, String and classes in esp.GUI may be read;
				// every other class is rejected.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
						"java.util.HashMap;java.util.Map$Entry;java.lang.String;esp.GUI.*;!*"));
				loadHashMap((HashMap<String, NodeData>) ois.readObject());
				System.out.println("Data loaded successfully.");
			} catch (IOException | ClassNotFoundException ex) {
				JOptionPane.showMessageDialog(null, "Error loading file: " + ex.getMessage());
			}
		}
	}

	/**
	 * putAll merges the loaded entries: matching ids are overwritten and the others are kept. The
	 * work runs on the event thread.
	 */
	public void loadHashMap(HashMap<String, NodeData> hashMap) {
		SwingUtilities.invokeLater(() -> {
			nodesData.putAll(hashMap);
			updateNodes();
			repaint();
		});
	}

	private int getNodeSpacing() {
		if(!checkBoxMargin.isSelected())
			return 0;
		return MainPanel.NODES_NODES_DEFAULT_MARGIN;
	}

	/**
	 * Sensor data may arrive on another thread, so all state changes are posted to the event
	 * thread. Ids seen for the first time get a default NodeData before layout looks them up.
	 */
	public void addNodes(Node[] nodes) {
		if(nodes == null) return;

		SwingUtilities.invokeLater(()-> {
			//Generate all needed guiNodes from given nodes
			GNode[] newGNodes = new GNode [nodes.length];
			for(int i = 0; i < nodes.length; i++) {
				Node node = nodes[i];
				assert node != null;
				NodeData nodeData = nodesData.get(node.id);
				if(nodeData == null) {
					nodeData = new NodeData();
					nodesData.put(node.id, nodeData);
				}
				newGNodes[i] = new GNode(node);
			}

			//If you need to swap frameBuffers and printed as new gNodes in paintComponent()
			if(bufferSwapNeeded(newGNodes)) {//newGNodes and gNodes has different id or different order
				//Update gNodes
				gNodes = newGNodes;
				updateNodes();
				System.out.println("gNodes position updated!");
			}

			// Feeds the latest readings to any open graph window on every update.
			for(GNode node : gNodes){
				nodesData.get(node.id).updateSensorGraph(node.sensorsForce);
			}

			repaint();
		});
	}

	/**
	 * Side effect: for the matching prefix, fresh sensor arrays are copied into the existing
	 * GNodes. The first mismatch returns true, and the caller then replaces the whole array.
	 */
	boolean bufferSwapNeeded(GNode[] newNodes) {
		if(gNodes.length != newNodes.length)
			return true;

		//Check if it needs frameBuffers to swap
		for(int i = 0; i < gNodes.length; i++) {
			if(!gNodes[i].cmp(newNodes[i]))
				return true;

			//If they have the same id and the same index, I update data that does NOT require a position update that is ran in updateNodes()
			gNodes[i].sensorsForce = newNodes[i].sensorsForce;
		}

		return false;
	}

	//updateNodes() is the best way i could find to return offsets and update line,rect,textId from an array of nodes
	void updateNodes() {

		//Update only line,rect,textId position
		nodesAtPositionCount.clear();
		// The root is always gNodes[0]; with no nodes there is nothing to lay out.
		if(gNodes.length == 0) return;

		//It starts recursion from the root at coordinate (1, 1) with no direction; recUpdate() uses (0, 1) for botNode and (1, 0) for rightNode
		recSideUpdate(new Vec2(1,1), new Vec2(0,0), gNodes[0], drawingOffset, drawingOffset);
	}

	private void recUpdate(Vec2 pos, GNode node, Vec2 offset, Vec2 parTotalOffset) {

		// An index of 0 or one out of range means no child, so a link never leads back to the
		// root.
		if(node.botNodeIndex > 0 && node.botNodeIndex < gNodes.length) {//Continue recursion on bottom node
			recSideUpdate(pos, new Vec2(0,1), gNodes[node.botNodeIndex], offset, parTotalOffset);
		}

		if(node.rightNodeIndex > 0 && node.rightNodeIndex < gNodes.length) {//Continue recursion on right node
			recSideUpdate(pos, new Vec2(1,0), gNodes[node.rightNodeIndex], offset, parTotalOffset);
		}
	}

	/**
	 * The grid coordinate is the parent's cell plus the step direction plus this id's stored
	 * shift. With margin, a bottom child of the root at (1, 1) with no shift lands on (1, 2),
	 * which is y = 2 × 145 = 290 px plus offsets.
	 */
	void recSideUpdate(Vec2 parCor, Vec2 dir, GNode node, Vec2 offset, Vec2 parTotalOffset) {
		NodeData nodeData = nodesData.get(node.id);

		Vec2 cor = new Vec2(parCor.x + dir.x + nodeData.cor.x,parCor.y + dir.y + nodeData.cor.y);
		// Drag offsets accumulate down the tree, so children follow a dragged parent.
		offset = new Vec2(offset.x + nodeData.offset.x, offset.y + nodeData.offset.y);
		Vec2 totalOffset;

		//Offsets all similar position nodes that overlap each other, that remove the ability of click something behind a node
		int n = nodesAtPositionCount.getOrDefault(cor, 0);
		// If two nodes fall on the same cell, the second one is shifted by (10, 10) so both stay
		// clickable.
		totalOffset = new Vec2(n * MainPanel.NODES_NODES_OFFSET + offset.x + cor.x * (MainPanel.RECTANGLE_WIDTH + getNodeSpacing()),n * MainPanel.NODES_NODES_OFFSET + offset.y + cor.y * (MainPanel.RECTANGLE_HEIGHT + getNodeSpacing()));
		nodesAtPositionCount.put(cor, n + 1);//Count nodes at this coordinate

		node.textId.x = totalOffset.x;
		node.textId.y = totalOffset.y + MainPanel.ID_FONT.getSize();
		node.rect.setFrame(totalOffset.x, totalOffset.y , MainPanel.RECTANGLE_WIDTH, MainPanel.RECTANGLE_HEIGHT);

		// For a right child, the line runs from the parent's right-edge middle (+150, +60) to the
		// child's left-edge middle (+0, +60). For a bottom child, it runs from the parent's bottom
		// middle (+75, +120) to the child's top middle (+75, +0).
		node.line.setLine(
				parTotalOffset.x + MainPanel.LINES_OFFSET_X * (dir.x + 1),
				parTotalOffset.y + MainPanel.LINES_OFFSET_Y * (dir.y + 1),
				totalOffset.x + MainPanel.LINES_OFFSET_X * (dir.y),
				totalOffset.y + MainPanel.LINES_OFFSET_Y * (dir.x));
		recUpdate(cor, node, offset, totalOffset);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		//---------------------------			
		// Draw Nodes and Connections, on top off each other
		//---------------------------
		draw(g2d);
	}

	private void draw(Graphics2D g2d) {

		//drawing what need to under Nodes
		for(GNode node : gNodes)
			node.drawConnection(g2d);

		Composite original = g2d.getComposite();
		Composite transparentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

		//Anything that go on top go here
		for(GNode node : gNodes){

			// Transparency applies only to the heat map; the composite is restored before the
			// outline and text are drawn.
			if(checkBoxTransparent.isSelected())
				g2d.setComposite(transparentComposite);

			if(checkBoxCombineHeatMap.isSelected())
				node.drawHeatMap(g2d, gNodes);
			else
				node.drawHeatMap(g2d, null);

			g2d.setComposite(original);
			if(checkBoxOutline.isSelected())
				node.drawRectOutline(g2d);

			if(checkBoxMoreData.isSelected()){
				node.drawMoreData(g2d);
				node.drawID(g2d);
			}
		}
	}

	/**
	 * Posted to the event thread so callers on other threads can add controls.
	 */
	public void addMenuItem(JComponent item){
		SwingUtilities.invokeLater(() -> {
			menuBarRight.add(item);
			menuBarRight.revalidate();
			menuBarRight.repaint();
		});
	}
}
