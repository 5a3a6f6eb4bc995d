package unnamed

/**
 * Excepción liviana: sin supresión ni traza de pila.
 */
class LightweightException(message: String) : RuntimeException(message, null, false, false)
