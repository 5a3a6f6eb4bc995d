package unnamed

/** Why a sync runs: a refresh of the model from its database, or a compare with another model. */
enum class SyncMode { REFRESH, COMPARE }

/** Where the right side of a sync came from: a model file, or a script (e.g. an AI answer). */
enum class SyncSource { script, file }
