/*
 * Fills an Anko alert builder with the identity-error title and an OK button whose handler,
 * IdentityErrorDialogOk, does nothing.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

// 本人確認エラーダイアログ
internal object IdentityErrorDialog : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.title = "本人確認エラー"
        alertBuilder.positiveButton("OK", IdentityErrorDialogOk)
    }
}
