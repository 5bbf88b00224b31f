/*
 * Binds a Context into a (String) -> Unit that forwards each link to openLink.
 */
package io.github.prilador.dsucontroller

import android.content.Context

/**
 * Opens a link.
 */
internal class OpenLinkAction(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(link: String) {
        openLink(context, link)
    }
}
