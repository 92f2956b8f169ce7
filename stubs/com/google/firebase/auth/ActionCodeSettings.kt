// Stand-in for Google Firebase Auth's ActionCodeSettings: only the continue URL is kept (it becomes the sign-in link).
package com.google.firebase.auth

class ActionCodeSettings private constructor(val url: String) {
    class Builder internal constructor() {
        private var url: String? = null
        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?) = this
        fun setHandleCodeInApp(status: Boolean) = this
        fun setUrl(url: String) = apply { this.url = url }
        fun build() = ActionCodeSettings(checkNotNull(url) { "Cannot build ActionCodeSettings with null URL. Call #setUrl(String) before calling build()" })
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}
