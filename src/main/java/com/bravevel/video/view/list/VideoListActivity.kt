/*
 * Shows the user's video projects as a vertical list, or an add panel when there are none, and
 * routes taps to the gallery, the editor, a per-project options dialog or logout. The screen
 * reacts to the view model's LiveData: each project-list emission hides the progress dialog and
 * rebuilds the adapter, while the user stream only records the last non-null user for logout.
 * Deletes and renames go through the view model, and their results come back through the same list
 * observer.
 */
package com.bravevel.video.view.list

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.User
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.view.custom.ProjectOptionDialog
import com.bravevel.video.view.editor.EditorVideoActivity
import com.bravevel.video.view.gallery.GalleryActivity
import com.bravevel.video.view.login.LoginActivity

class VideoListActivity : BaseActivity() {

    private var user: User? = null
    private val viewModel: ProjectViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)

        // Stays visible until the first project-list emission reaches the observer below, which
        // hides it.
        showProgress()

        findViewById<ImageView>(R.id.imgAdd)?.setOnClickListener {
            openChooseMedia()
        }

        findViewById<LinearLayout>(R.id.llAdd)?.setOnClickListener {
            openChooseMedia()
        }

        findViewById<ImageView>(R.id.imgLogout)?.setOnClickListener { logout() }

        viewModel.listProject?.observe(this) {

            hideDialog()

            // Null and empty lists both show the add panel and hide the list.
            if (!it.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.llAdd)?.visibility = View.GONE
                findViewById<RecyclerView>(R.id.rvProject)?.visibility = View.VISIBLE
                // A fresh adapter and layout manager are set on every emission, so the list shows
                // the latest rows after a delete or rename.
                initAdapter(it)
            } else {
                findViewById<RecyclerView>(R.id.rvProject)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.llAdd)?.visibility = View.VISIBLE
            }
        }

        viewModel.user?.observe(this) {
            if (it != null) {
                user = it
            }
        }
    }

    private fun openChooseMedia() {
        startActivity(Intent(this@VideoListActivity, GalleryActivity::class.java))
    }

    private fun initAdapter(list: List<ProjectVideo>) {
        findViewById<RecyclerView>(R.id.rvProject)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvProject)?.adapter = ProjectAdapter(list, object : ProjectAdapter.IItemClick {
            override fun onClickItem(projectVideo: ProjectVideo) {
                EditorVideoActivity.start(this@VideoListActivity, projectVideo)
            }

            override fun onClickMore(projectVideo: ProjectVideo) {
                // Delete and rename act on the project captured from the tapped row.
                ProjectOptionDialog(0, this@VideoListActivity, object : ProjectOptionDialog.IProjectOption{
                    override fun onDelete() {
                        viewModel.deleteProject(projectVideo)
                    }

                    override fun onRenameProject(newName: String) {
                        viewModel.renameProject(projectVideo, newName)
                    }
                }).show()
            }

        })
    }

    /**
     * Preferences are cleared, and the stored user is removed only if one was observed; finishing
     * after starting the login screen takes this screen out of the back stack.
     */
    private fun logout() {
        SharePreferenceUtils().clear()
        user?.let { viewModel.removeUser(it) }
        startActivity(Intent(this@VideoListActivity, LoginActivity::class.java))
        finish()
    }


}
