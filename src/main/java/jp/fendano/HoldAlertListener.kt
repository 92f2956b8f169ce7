package jp.fendano

import android.content.DialogInterface

/**
 * Does nothing; the standard dialog button dismissal closes the alert.
 */
object HoldAlertListener : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        // Nothing to do on OK.
    }
}
