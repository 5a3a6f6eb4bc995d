/*
 * Type that can supply a text description for a header.
 */
package unnamed;

public interface HeaderDescribed {
    String getHeaderDescription();
}
