/*
 * Parses an XML stream with SAX, handing each element start to the subclass with its nesting depth
 * and keeping that element's attributes for get and getRequired to read by enum constant name.
 */
package com.alravia.dbschema.project.store

import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** A SAX reader that reports each element start by name and depth; attributes are read by enum name (a leading `_` dropped). */
abstract class AbstractContentHandler : DefaultHandler() {
    private var depth = 0
    private var attributes: Attributes? = null

    fun parse(input: InputStream) {
        depth = 0
        SAXParserFactory.newInstance().newSAXParser().parse(input, this)
    }

    abstract fun onElement(elementName: String, depth: Int)

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
        this.attributes = attributes
        // Depth is passed before the increment, so the root gets 0 and its children 1; endElement
        // steps it back.
        onElement(qName, depth++)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        depth--
    }

    /**
     * A constant named _key reads attribute key.
     */
    fun get(attr: Enum<*>): String? = attributes?.getValue(attr.name.removePrefix("_"))

    fun getRequired(attr: Enum<*>): String =
        get(attr) ?: throw IllegalArgumentException("Missing attribute '${attr.name.removePrefix("_")}'")
}
