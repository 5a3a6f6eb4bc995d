package com.alravia.dbschema.schema

/** A trigger; owningTable is a stable val, so callers can smart-cast it. */
class Trigger(schema: Schema, name: String, val owningTable: Table?) : Sql(schema, name, false)
