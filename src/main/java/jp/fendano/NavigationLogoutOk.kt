/*
 * Runs the logout when the dialog's OK is pressed: it clears the DataSave preferences, signs out
 * of AWSMobileClient, tears down Agora through the activity, and then starts the parent's login
 * intent.
 */
package jp.fendano

import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import com.amazonaws.mobile.client.AWSMobileClient

class NavigationLogoutOk(private val parent: NavigationItemSelectedHandler) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        parent.activity.getSharedPreferences("DataSave", MODE_PRIVATE).edit().clear().commit()
        AWSMobileClient.getInstance().signOut()
        parent.activity.destroyAgora()
        parent.activity.startActivity(parent.loginIntent)
    }
}
