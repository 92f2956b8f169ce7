package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Same alert as IdentityErrorAlert: its title and an OK button that only closes it.
 */
object IdentityErrorAlertWithDismiss : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.title = "本人確認エラー"
        alert.positiveButton("OK", IdentityErrorAlertWithDismissListener)
    }
}
