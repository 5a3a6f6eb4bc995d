/*
 * Plugs MarkdownNodeRenderer into flexmark's HTML renderer; apply ignores the options and returns
 * a new renderer on each call.
 */
package unnamed

import com.vladsch.flexmark.html.renderer.NodeRenderer
import com.vladsch.flexmark.html.renderer.NodeRendererFactory
import com.vladsch.flexmark.util.data.DataHolder

class MarkdownNodeRendererFactory : NodeRendererFactory {
    override fun apply(
        options: DataHolder
    ): NodeRenderer =
        MarkdownNodeRenderer()
}
