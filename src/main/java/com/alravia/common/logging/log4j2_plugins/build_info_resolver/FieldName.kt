package com.alravia.common.logging.log4j2_plugins.build_info_resolver

/** The build facts [BuildInfoResolver] can write, by the code its `field` setting names. */
enum class FieldName(val code: String) {
    COMMIT_HASH("commitHash"),
    BUILD_TIMESTAMP_UTC("buildTimestampUtc");

    companion object {
        fun getByCode(code: String): FieldName? = entries.firstOrNull { it.code == code }
    }
}
