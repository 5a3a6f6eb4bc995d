/*
 * Wraps an edited diagram and its server counterpart as the root sync pair, which either writes
 * its differences to the database through a connector session or merges them into the edited side.
 * The ignorable flag decides whether commit failures are thrown or only logged.
 */
package com.alravia.dbschema.dbms.sync.engine.nodes

import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.schema.SchemaMapping

import java.sql.SQLException

import unnamed.ConnectorSession
import unnamed.MergeOptions

class EditorSyncRoot(
    editedDiagram: AbstractUnit?,
    serverDiagram: AbstractUnit?,
    serverConnection: AbstractUnit?,
    val dropEditedUnit: Boolean,
    schemaMapping: SchemaMapping?
) : SyncPair(editedDiagram, serverDiagram, null, serverConnection, false, schemaMapping) {
    /**
     * When true, commit failures are logged as warnings and not rethrown.
     */
    private var ignorable = false

    fun setIgnorable(ignorable: Boolean) {
        this.ignorable = ignorable
    }

    fun implementCommit(connectorSession: ConnectorSession) {
        logger.info { "Committing the changes of:\n" + toString(0) }
        try {
            commitIntoDatabase(connectorSession, SyncSide.right, null)
            connectorSession.commit()
        } catch (e: SyncCommitException) {
            // SyncCommitException is itself an SQLException, so it must be caught first; here the
            // statements that did run are still committed, while other SQL errors roll back.
            connectorSession.commit()
            if (ignorable) {
                logger.warn(e)
            } else {
                throw e
            }
        } catch (e: SQLException) {
            connectorSession.rollback(e)
            if (ignorable) {
                logger.warn(e)
            } else {
                throw e
            }
        }
    }

    fun implementMerge() {
        mergeInto(SyncSide.left, null)
    }

    fun implementMerge(options: MergeOptions?) {
        mergeInto(SyncSide.left, null, options)
    }

    companion object {
        private val logger = logger()
    }
}
