/*
 * Handles the OK press of the identity-error dialog without any action.
 */
package jp.fendano

import android.content.DialogInterface

internal object IdentityErrorDialogOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
