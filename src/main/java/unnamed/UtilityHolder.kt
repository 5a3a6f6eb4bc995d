/*
 * Declares a class that only its own code can construct.
 */
package unnamed

class UtilityHolder private constructor()
