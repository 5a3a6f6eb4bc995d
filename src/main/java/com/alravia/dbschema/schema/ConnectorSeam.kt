/*
 * SEAM, not the real class: the model's Connector (a saved database connection), named by the
 * main menu's connection flow while the model part has not written it. Delete this file when the
 * model's Connector comes in.
 */
package com.alravia.dbschema.schema

open class Connector
