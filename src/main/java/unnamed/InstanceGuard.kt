/*
 * Declares an empty class whose private constructor stops creation from outside it.
 */
package unnamed

class InstanceGuard private constructor()
