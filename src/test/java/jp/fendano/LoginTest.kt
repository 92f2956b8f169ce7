package jp.fendano

import android.content.Context
import android.view.View
import apiserver.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() = freshServer()

    @Test
    fun loginRegistersAndOpensTheLiveList() {
        account("login@example.com")
        val activity = launch(LoginAmplifyActivity::class.java).get()
        waitFor("sign-up link") { activity.findViewById<View>(R.id.createAccountLink).visibility == View.VISIBLE }
        activity.type(R.id.phoneNumberTextEdit, "login@example.com")
        activity.type(R.id.passwordTextEdit, PASSWORD)
        activity.click(R.id.loginButton)

        activity.waitStarted(UserLiveListActivity::class.java)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE)
        assertEquals("true", prefs.getString("isUserLogin", ""))
        assertEquals("山田", ApiServer.users["login@example.com"]!!["last_name"])
    }
}
