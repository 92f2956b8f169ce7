/*
 * Gives subclass activities one shared, lazily built progress dialog, with helpers to show it with
 * a fixed or a caller-supplied message and to hide it, plus a helper that closes the soft
 * keyboard. The dialog is hidden in onStop, so a subclass that shows it and never hides it still
 * sees it closed once the activity stops.
 */
package jp.fendano.services

import android.app.ProgressDialog
import android.content.Context
import android.support.annotation.VisibleForTesting
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager

open class BaseActivity : AppCompatActivity() {
    @VisibleForTesting
    val progressDialog: ProgressDialog by lazy {
        ProgressDialog(this)
    }

    fun showProgressDialog() {
        progressDialog.setMessage("読み込み中...")
        progressDialog.isIndeterminate = true
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
    }
    fun showProgressDialogWithStatus(status : String) {
        progressDialog.setMessage(status)
        progressDialog.isIndeterminate = true
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
    }

    fun hideProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view only supplies the window token, and flag 0 requests no special hide behaviour.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    override fun onStop() {
        super.onStop()
        hideProgressDialog()
    }
}
