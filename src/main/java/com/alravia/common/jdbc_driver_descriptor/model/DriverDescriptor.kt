package com.alravia.common.jdbc_driver_descriptor.model

import kotlinx.serialization.Serializable
import unnamed.DriverCatalog
import unnamed.DriverRecord
import unnamed.DriverRelease
import unnamed.DriverUrls
import unnamed.Vendor

/**
 * One JDBC driver release of the site's index (`jdbc-drivers.jsonl`, one JSON object a line), also written into
 * the driver's folder as `driver-descriptor.json`. [releaseKey] names the archive `<key>jdbcdriver.zip`.
 * As a driver of the catalogue its releases are the site's archive of it and the drafts of its local catalogue.
 */
@Serializable
data class DriverDescriptor(
    val name: String,
    val releaseKey: String,
    val version: String,
    val vendors: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val releaseDate: String? = null,
    val license: String? = null,
    val licenseLink: String? = null,
) : DriverRecord {
    override fun key() = name

    override fun vendors() = vendors.map(::Vendor)

    override fun matches(release: DriverRelease) = release.document?.dir == DriverCatalog.store.catalogFor(name).dir() ||
        release.document == null && release.downloadUrl == DriverUrls.getDriverZipUrl(releaseKey)

    override fun toString() = name
}
