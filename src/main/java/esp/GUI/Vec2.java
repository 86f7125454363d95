package esp.GUI;

import java.io.Serializable;

/**
 * A 2-D value. Equal by x and y, so it can key a map by grid cell.
 */
public class Vec2 implements Serializable {
	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	public Vec2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vec2 v && x == v.x && y == v.y;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}
}
