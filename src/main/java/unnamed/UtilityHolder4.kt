/*
 * Declares a class whose only constructor is private, so nothing outside it can create an
 * instance.
 */
package unnamed

class UtilityHolder4 private constructor()
