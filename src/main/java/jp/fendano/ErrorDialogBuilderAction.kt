/*
 * Shapes an Anko alert builder into a connection-error dialog. Its single OK button finishes the
 * given activity.
 */
package jp.fendano

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class ErrorDialogBuilderAction(private val activity: VideoUserAllCastViewActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.title = "接続エラー"
        with(builder) {
            positiveButton("OK") {
                activity.finish()
            }
        }
    }
}
