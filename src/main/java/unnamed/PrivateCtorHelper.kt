/*
 * An empty class with a private constructor, so no outside instantiation.
 */
package unnamed

class PrivateCtorHelper private constructor()
