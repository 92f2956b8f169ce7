/*
 * Handles taps in the live list's drawer. Only the logout item does anything, by way of a confirm
 * alert. Its OK passes this handler to NavigationLogoutOk, which can reach the activity and the
 * login intent through the public fields.
 */
package jp.fendano

import android.content.Intent
import android.support.v4.widget.DrawerLayout
import android.view.MenuItem
import android.support.design.widget.NavigationView
import org.jetbrains.anko.alert

/**
 * The drawer's items: logout asks first, and NavigationLogoutOk does it.
 */
class NavigationItemSelectedHandler(val activity: UserLiveListActivity, val loginIntent: Intent) : NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.logout) {
            activity.alert("ログアウトしますか？") {
                title = "ログアウト"
                positiveButton("OK", NavigationLogoutOk(this@NavigationItemSelectedHandler))
                negativeButton("キャンセル", AlertDismissListener)
            }.show()
        }
        // The drawer closes for every item, logout or not, and returning true marks the tap as
        // handled.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        return true
    }
}
