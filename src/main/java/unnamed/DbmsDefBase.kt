/*
 * Open base class that keeps a DbmsDef for its subclasses to read.
 */
package unnamed

import com.alravia.dbschema.dbms.DbmsDef

open class DbmsDefBase(protected val dbmsDef: DbmsDef)
