package unnamed

/**
 * Thrown when installing the downloaded driver version into the installation directory fails,
 * typically because the driver files are in use by an open database connection.
 */
class DriverInstallException(driverNames: Collection<*>, cause: Throwable) :
    RuntimeException(
        "Installing the downloaded JDBC driver failed for [${driverNames.joinToString()}]. " +
                "The driver files are likely in use by open database connections \u2014 close the " +
                "connections or restart Tablewright to complete the update.",
        cause
    )
