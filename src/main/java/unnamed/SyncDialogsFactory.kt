/*
 * Holds only a private constructor, so no instances can be created.
 */
package unnamed

public class SyncDialogsFactory private constructor() {

}
