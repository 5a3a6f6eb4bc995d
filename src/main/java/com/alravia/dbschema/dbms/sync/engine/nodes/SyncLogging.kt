package com.alravia.dbschema.dbms.sync.engine.nodes

import org.apache.logging.log4j.LogManager
import unnamed.LogWrapper

/** The logger of the sync engine. */
fun logger(): LogWrapper = LogWrapper(LogManager.getLogger("com.alravia.dbschema.dbms.sync.engine"))

/** Logs the throwable with its own message. */
fun LogWrapper.warn(t: Throwable) = warn(t) { t.message }
