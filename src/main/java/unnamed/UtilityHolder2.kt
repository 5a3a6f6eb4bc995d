/*
 * Declares an empty class with an empty companion object.
 */
package unnamed

class UtilityHolder2() {
    companion object {
    }
}
