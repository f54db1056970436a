package com.bravevel.video.view.login

import android.os.Bundle
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity

/**
 * The launcher: it shows the login form, which moves on to the project list when a token is
 * already stored.
 */
class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        if (savedInstanceState == null) addFragmentNoAnim(supportFragmentManager, LoginFragment(), R.id.frLogin)
    }
}
