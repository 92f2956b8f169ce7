/*
 * Configures an Anko alert with a fixed title and an OK button handled by
 * IdentityErrorAlertWithDismissListener, which does nothing.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object IdentityErrorAlert : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.title = "本人確認エラー"
        alert.positiveButton("OK", IdentityErrorAlertWithDismissListener)
    }
}
