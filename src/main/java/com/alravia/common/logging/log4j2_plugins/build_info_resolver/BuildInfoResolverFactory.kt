/*
 * Plugs the buildInfo resolver into Log4j's JSON template layout. Log4j finds this class by its
 * plugin category and takes the one shared factory from the static factory method. It then calls
 * create for each template node whose resolver name matches, and hands that node's config to a new
 * BuildInfoResolver.
 */
package com.alravia.common.logging.log4j2_plugins.build_info_resolver

import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.layout.template.json.resolver.EventResolverContext
import org.apache.logging.log4j.layout.template.json.resolver.EventResolverFactory
import org.apache.logging.log4j.layout.template.json.resolver.TemplateResolverConfig
import org.apache.logging.log4j.layout.template.json.resolver.TemplateResolverFactory

/** The JSON template layout's `{"$resolver": "buildInfo", "field": ...}`. */
@Plugin(name = "BuildInfoResolverFactory", category = TemplateResolverFactory.CATEGORY)
class BuildInfoResolverFactory private constructor() : EventResolverFactory {
    override fun getName(): String = "buildInfo"

    override fun create(context: EventResolverContext, config: TemplateResolverConfig) = BuildInfoResolver(config)

    companion object {
        // This is the only instance, since the private constructor allows no other.
        private val INSTANCE = BuildInfoResolverFactory()

        @JvmStatic
        @PluginFactory
        fun getInstance(): BuildInfoResolverFactory = INSTANCE
    }
}
