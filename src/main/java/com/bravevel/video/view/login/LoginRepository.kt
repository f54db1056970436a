/*
 * Joins the network login call with the local user table; setUser and getUser reach db.userDao, so
 * with no database the write does nothing and the read returns null.
 */
package com.bravevel.video.view.login

import android.app.Application
import androidx.lifecycle.LiveData
import com.bravevel.video.base.BaseRepository
import com.bravevel.video.model.User
import com.bravevel.video.services.Result
import com.bravevel.video.services.RetrofitFactory

class LoginRepository(application: Application) : BaseRepository(application) {

    /**
     * Suspends, so it must run inside a coroutine; the view model calls it on Dispatchers.IO.
     */
    suspend fun login(user: User): Result<User> {
        return safeApiCall(
            call = { RetrofitFactory.apiService.login(user) },
            errorMessage = "Cannot login!"
        )
    }

    fun setUser(user: User) {
        db?.userDao?.addUserData(user)
    }

    fun getUser(): LiveData<User>? = db?.userDao?.getUser()
}
