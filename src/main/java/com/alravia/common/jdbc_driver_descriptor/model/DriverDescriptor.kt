package com.alravia.common.jdbc_driver_descriptor.model

import kotlinx.serialization.Serializable

/**
 * One JDBC driver release of the site's index (`jdbc-drivers.jsonl`, one JSON object a line), also written into
 * the driver's folder as `driver-descriptor.json`. [releaseKey] names the archive `<key>jdbcdriver.zip`.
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
)
