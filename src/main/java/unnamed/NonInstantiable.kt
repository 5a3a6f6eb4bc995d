package unnamed

/**
 * A class with only a private constructor.
 */
class NonInstantiable private constructor()
