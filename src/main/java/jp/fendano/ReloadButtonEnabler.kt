/*
 * Runnable that re-enables the given reload menu button when it runs.
 */
package jp.fendano

import android.support.v7.view.menu.ActionMenuItemView

class ReloadButtonEnabler(private val reloadButton: ActionMenuItemView) : Runnable {
    override fun run() {
        reloadButton.isEnabled = true
    }
}
