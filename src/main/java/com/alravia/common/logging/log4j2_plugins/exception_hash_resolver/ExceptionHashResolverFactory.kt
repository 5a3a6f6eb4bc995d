/*
 * Plugs the exceptionHash resolver into Log4j's JSON template layout. Log4j finds the class by its
 * plugin category and takes the one shared factory from the static factory method. It then calls
 * create for each template node that names this resolver.
 */
package com.alravia.common.logging.log4j2_plugins.exception_hash_resolver

import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.layout.template.json.resolver.EventResolverContext
import org.apache.logging.log4j.layout.template.json.resolver.EventResolverFactory
import org.apache.logging.log4j.layout.template.json.resolver.TemplateResolverConfig
import org.apache.logging.log4j.layout.template.json.resolver.TemplateResolverFactory

/** The JSON template layout's `{"$resolver": "exceptionHash"}`. */
@Plugin(name = "ExceptionHashResolverFactory", category = TemplateResolverFactory.CATEGORY)
class ExceptionHashResolverFactory private constructor() : EventResolverFactory {
    override fun getName(): String = "exceptionHash"

    /**
     * Neither the context nor the config is read, so every node gets a fresh resolver with no
     * settings.
     */
    override fun create(context: EventResolverContext, config: TemplateResolverConfig) = ExceptionHashResolver()

    companion object {
        private val INSTANCE = ExceptionHashResolverFactory()

        @JvmStatic
        @PluginFactory
        fun getInstance(): ExceptionHashResolverFactory = INSTANCE
    }
}
