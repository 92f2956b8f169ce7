// Stand-in for the part of the Anko library that the app calls (Anko is not served here):
// alert dialogs built on Android's AlertDialog.Builder, and View.backgroundColor.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

interface AlertBuilder<out D : DialogInterface> {
    var title: CharSequence

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun show(): D
}

class AndroidAlertBuilder(context: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(context)

    /**
     * Reading title returns the last value set, or empty, while Anko's getter throws.
     */
    override var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AndroidAlertBuilder(this)
    builder.setMessage(message)
    if (title != null) {
        builder.title = title
    }
    if (init != null) {
        builder.init()
    }
    return builder
}

/**
 * Reading throws UnsupportedOperationException here, where Anko throws its own AnkoException;
 * either way only assignment works.
 */
var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("backgroundColor can only be set")
    set(value) = setBackgroundColor(value)
