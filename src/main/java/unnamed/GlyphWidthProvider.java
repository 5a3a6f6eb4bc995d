/*
 * Single-method interface that returns a double width for an integer index.
 */
package unnamed;

public interface GlyphWidthProvider {
    double widthOf(int index);
}
