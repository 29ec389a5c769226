/*
 * The Dismiss action of the notice panel as a function object: invoking it clears the model's
 * notice, as model::clearNotice does.
 */
package org.valnobex.controller.ui

internal class NoticeDismissAction(private val model: LampViewModel) : () -> Unit {

    override fun invoke() = model.clearNotice()
}
