package esp.GUI;

import esp.Connection.Node;

import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Plots up to eight sensor series against seconds since the window opened, over a sliding time
 * window.
 */
public class SensorGraph extends JFrame{
	private double windowSizeSeconds;
	private final XYSeries[] seriesArray;
	private final XYPlot plot;
	private final long startTime;
	private double lastTime;

	// Constructor to initialize the GUI and chart
	public SensorGraph(String title) {
		super(title);

		windowSizeSeconds = 5;
		lastTime = 0;
		startTime = System.currentTimeMillis();

		// Create a dataset
		seriesArray = new XYSeries[Node.SENSOR_COUNT];
		for(int i = 0; i < Node.SENSOR_COUNT; i ++){
			seriesArray[i] = new XYSeries("Sensor_" + i);
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		for (XYSeries series : seriesArray) {
			dataset.addSeries(series);
		}

		// Create the chart
		JFreeChart chart = ChartFactory.createXYLineChart(
				"Sensor values over time ",
				"Time",
				"Force N",
				dataset
		);

		// Customize the plot
		plot = chart.getXYPlot();

		// The vertical scale is fixed, using the same constant the heat map divides by.
		plot.getRangeAxis().setLowerBound(0);
		plot.getRangeAxis().setUpperBound(Node.MAX_FORCE);

		// Create a chart panel
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(1000, 400));


		// Add the chart panel to the frame
		setContentPane(chartPanel);

		chartPanel.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Wheel up halves the visible span and wheel down doubles it.
				int notches = e.getWheelRotation();
				if (notches < 0) {
					setWindowSize(windowSizeSeconds / 2);
				} else {
					setWindowSize(windowSizeSeconds * 2);
				}
			}
		});
	}

	public void setWindowSize(double newWindowSizeSeconds) {
		windowSizeSeconds = newWindowSizeSeconds;
		long currentTime = System.currentTimeMillis();
		double time = (currentTime - startTime) / 1000.0;
		plot.getDomainAxis().setLowerBound(time - windowSizeSeconds);
		plot.getDomainAxis().setUpperBound(time);
	}

	public void addDataPoint(short[] sensorData) {
		long currentTime = System.currentTimeMillis();
		double time = (double) (currentTime - startTime) / 1000;

		for (int i = 0; i < sensorData.length; i++) {
			// Readings beyond the eighth sensor are ignored.
			if(i < seriesArray.length){
				XYSeries series = seriesArray[i];
				series.add(time, sensorData[i]);
			}
		}

		// The axis is moved at most every 0.02 s to limit redraws.
		if(time - lastTime > 0.02) {//Move the time axis at most every 0.02s
			plot.getDomainAxis().setLowerBound(time - windowSizeSeconds);
			plot.getDomainAxis().setUpperBound(time);

			lastTime = time;
		}

		for(XYSeries series : seriesArray){
			// Remove old data points outside of the current window
			while (series.getItemCount() > 0 && series.getX(0).doubleValue() < time - windowSizeSeconds) {
				series.remove(0);
			}
		}
	}
}
