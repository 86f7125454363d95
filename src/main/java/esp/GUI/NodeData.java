/*
 * Keeps the layout state of one node id: a grid-cell shift and a pending pixel drag offset. It
 * also holds an optional live sensor-graph window, which is left out of serialization.
 */
package esp.GUI;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;

//Data associated with id
public class NodeData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final Vec2 offset = new Vec2(0,0);
	protected final Vec2 cor = new Vec2(0,0);

	private transient SensorGraph sensorGraph = null;

	public NodeData(){}

	public void startSensorGraph(String windowName) {
		if(sensorGraph != null){
			return ;
		}

		sensorGraph = new SensorGraph(windowName);
		sensorGraph.pack();
		sensorGraph.setVisible(true);
		sensorGraph.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Clearing the reference lets the next click open a new window, since
				// startSensorGraph does nothing while one is open.
				sensorGraph = null;
				e.getWindow().dispose();
			}
		});
	}

	public void reset() {
		offset.x = offset.y = cor.x = cor.y = 0;
	}

	public void updateSensorGraph(short[] sensorData) {
		if(sensorGraph != null) sensorGraph.addDataPoint(sensorData);
	}

}
