/*
 * Forwards a button inside a list row to the list's own item click, so the list's item listener
 * handles entering.
 */
package jp.fendano

import android.view.View
import android.view.ViewGroup
import android.widget.ListView

/**
 * The row's enter button acts as a tap on its row of the list.
 */
class EnterLiveClickListener(private val parent: ViewGroup?, private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // parent must be the row's ListView; a null or other parent makes this cast throw.
        val listView = parent as ListView
        listView.performItemClick(view, position, listView.getItemIdAtPosition(position))
    }
}
