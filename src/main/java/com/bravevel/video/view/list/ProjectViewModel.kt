/*
 * Exposes the stored projects and current user as LiveData read once at construction, and runs
 * delete, rename and user removal as fire-and-forget coroutines, so callers get no result and see
 * changes only through those LiveData streams.
 */
package com.bravevel.video.view.list

import android.app.Application

import androidx.lifecycle.LiveData

import com.bravevel.video.base.BaseViewModel
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.User

import kotlinx.coroutines.launch

/**
 * Project and user data come from the db provided by BaseViewModel, and writes are launched in
 * ioScope.
 */
class ProjectViewModel(application: Application) : BaseViewModel(application) {

    var listProject: LiveData<List<ProjectVideo>> = db.projectVideoDao.get()
    var user: LiveData<User> = db.userDao.getUser()

    /**
     * Needs a non-null id; the !! is checked inside the coroutine.
     */
    fun deleteProject(projectVideo: ProjectVideo){
        ioScope.launch {
            db.projectVideoDao.deleteProject(projectVideo.id!!)
        }
    }

    fun renameProject(projectVideo: ProjectVideo, newName: String){
        ioScope.launch {
            db.projectVideoDao.updateProject(projectVideo.id!!, newName)
        }
    }

    fun removeUser(user: User){
        ioScope.launch {
            db.userDao.deleteUser(user)
        }
    }
}
