/*
 * Runs login requests and reports the outcome through LiveData. On success it stores the returned
 * user locally, saves its email under "user" and posts true to loginSuccess. On failure it posts a
 * fixed message to errorViewModel, which comes from BaseViewModel.
 */
package com.bravevel.video.view.login

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bravevel.video.base.BaseViewModel
import com.bravevel.video.model.User
import com.bravevel.video.services.Result
import com.bravevel.video.utils.SharePreferenceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : BaseViewModel(application) {

    private val repository = LoginRepository(application)

    val loginSuccess = MutableLiveData<Boolean>()

    init {
        // Starting at false means observers get a value that never triggers navigation.
        loginSuccess.value = false
    }

    fun login(user: User): Job = viewModelScope.launch(Dispatchers.IO) {
        when (val result = repository.login(user)) {
            is Result.Success -> {
                // Writing the user makes the getUser LiveData emit, which lets the fragment save
                // the access token.
                repository.setUser(result.data)
                SharePreferenceUtils.getInstanse().putString("user", result.data.email)
                // The coroutine runs on an IO thread, so postValue is used instead of setting
                // value, which must happen on the main thread.
                loginSuccess.postValue(true)
            }
            is Result.Error -> {
                errorViewModel.postValue("\u30ed\u30b0\u30a4\u30f3\u3067\u304d\u306a\u3044")
            }
        }
    }

    fun getUser(): LiveData<User>? = repository.getUser()
}
