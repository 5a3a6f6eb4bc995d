/*
 * Measures laid-out text: the width at an index, the index at an x position, and the total length.
 */
package unnamed;

public interface TextLayoutGeometry {
    double widthAt(int index);

    int indexAt(double x, boolean afterHalf);

    double length();
}
