package unnamed

/** The paid editions; Architect includes everything Pro has. Read from the key field EDITION. */
enum class LicenseEdition { PRO, ARCHITECT }

/** How the installation is registered; stored by name in the setting `licenseType`. */
enum class LicenseType { NONE, ACCOUNT, LICENSE_KEY, ON_PREMISE_FLS }
