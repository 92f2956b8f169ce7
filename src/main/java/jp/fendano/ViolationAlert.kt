/*
 * Configures an Anko alert with a fixed title and an OK button whose ViolationAlertListener does
 * nothing.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ViolationAlert : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.title = "違反行為"
        alert.positiveButton("OK", ViolationAlertListener)
    }
}
