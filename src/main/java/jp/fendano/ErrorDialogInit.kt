/*
 * Holds the builder setups that are applied inside Anko's alert for plain error alerts, whose OK
 * only dismisses.
 */
package jp.fendano

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

// エラーダイアログ: OKで閉じるだけ
val handleErrorDialogInit: AlertBuilder<DialogInterface>.() -> Unit = {
    title = "エラー"
    positiveButton("OK", AlertDismissListener)
}

/**
 * This is the same lambda object, so any change to the setup above changes both alerts.
 */
val errorAlertDialogInit: AlertBuilder<DialogInterface>.() -> Unit = handleErrorDialogInit
