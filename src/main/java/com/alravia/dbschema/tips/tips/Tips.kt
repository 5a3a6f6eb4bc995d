package com.alravia.dbschema.tips.tips

import java.util.Properties
import unnamed.HtmlResources
import unnamed.TipEntry
import unnamed.TipParser
import unnamed.TipsCategory

/** A set of tips read from the tip file of its [category]; [tour] shows them as tour steps, else as HTML pages. */
abstract class Tips(val category: TipsCategory, val tour: Boolean) {
    fun load(): List<TipEntry> = TipParser.loadTips(Properties().apply {
        HtmlResources.resources.find(category.file)?.openStream()?.reader(Charsets.UTF_8)?.use { load(it) }
    })
}

/** The quick tour (Help menu and welcome card). */
class QuickTour(category: TipsCategory, tour: Boolean) : Tips(category, tour)

/** Tips and tricks. */
class DbsTips : Tips(TipsCategory.Tips, false)
