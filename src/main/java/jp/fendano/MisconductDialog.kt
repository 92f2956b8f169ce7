/*
 * Fills an Anko alert builder with the misconduct title and an OK button whose handler,
 * MisconductDialogOk, does nothing.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

// 不正行為ダイアログ
internal object MisconductDialog : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.title = "不正行為"
        alertBuilder.positiveButton("OK", MisconductDialogOk)
    }
}
