package unnamed

import java.util.UUID

/** The registration settings of the licence dialog, kept in the stored settings. */
object Settings {
    /** One stored text setting. */
    class Entry(private val key: String) {
        fun value(): String? = AppSettings.load(key)
        fun set(value: String) = AppSettings.put(key, value)
    }

    val userEmail = Entry("userEmail")
    val flsRegistrationHost = Entry("flsRegistrationHost")
    val flsRegistrationPort = Entry("flsRegistrationPort")
    /** Kept by name; read back as [LicenseRegistration.currentType]. */
    val licenseType = Entry("licenseType")

    /** Whether the installation is logged in to a product account (it holds an account API key). */
    val isRegisteredInDbSchema: Boolean get() = !AppSettings.load("accountApiKey").isNullOrBlank()

    val installationId = InstallationId

    object InstallationId {
        /** This installation's id, made once. */
        fun current(): String = AppSettings.load("installationId") ?: UUID.randomUUID().toString().also { AppSettings.put("installationId", it) }
    }
}

/** The product account's pages. */
object AccountUrls {
    fun customerArea(): String = WebsiteUrls.baseUrl + "/account"
}
