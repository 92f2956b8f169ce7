/*
 * Configures an Anko alert with a fixed title and an OK button whose HoldAlertListener does
 * nothing.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object HoldAlert : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.title = "保留"
        alert.positiveButton("OK", HoldAlertListener)
    }
}
