/*
 * Immutable row of the mapping table, holding its three parsed CSV columns.
 */
package esp.SensorsValueMapper;

public class MapperNode {
    final public double Vo;
    final public int Rs;
    final public short force;

    public MapperNode(double vo, int rs, short force) {
        Vo = vo;
        Rs = rs;
        this.force = force;
    }
}
