/*
 * Field-change records: primitive changes carry old and new values as strings, aggregation changes
 * nest child changes, and link changes list added and removed links by id and presentation.
 */
package jetbrains.jetpass.api.event

class Event

open class Change(val fieldName: String?, val fieldType: String?)

class PrimitiveChange(fieldName: String?, fieldType: String?, val newValue: String?, val oldValue: String?) : Change(fieldName, fieldType)

class AggregationChange(fieldName: String?, fieldType: String?, val childChanges: List<Change>?) : Change(fieldName, fieldType)

class LinkChange(fieldName: String?, fieldType: String?, val added: List<LinkData>?, val removed: List<LinkData>?) : Change(fieldName, fieldType)

class LinkData(val id: String?, val presentation: String?)
