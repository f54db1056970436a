/*
 * Base for Android view models that gives each subclass the database, an IO coroutine scope and a
 * String LiveData, errorViewModel, for observers to watch.
 */
package com.bravevel.video.base

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.bravevel.video.database.BravevelDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    private val viewModelJob = Job()
    val ioScope = CoroutineScope(Dispatchers.IO + viewModelJob)

    val errorViewModel: MutableLiveData<String> = MutableLiveData()

    var db: BravevelDatabase = BravevelDatabase.getDatabase(application)
}
