/*
 * Runs the sound picker in one of two modes. In music mode it pages audio from the view model into
 * a list of file names; in video mode it shows the gallery and asks the view model to derive a
 * sound from the chosen video. Both paths end in pick, which closes any progress dialog and
 * returns the Gallery as the result. Errors from the view model close the dialog and show a toast.
 * isLoading ties the scroll listener to the list observer, so only one page is asked for at a
 * time.
 */
package com.bravevel.video.view.audio

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.Gallery
import com.bravevel.video.utils.Constant
import com.bravevel.video.view.gallery.GalleryFragment
import com.bravevel.video.view.gallery.adapter.StickyHeaderGridAdapter
import com.bravevel.video.view.upload.DateAdapter
import com.bravevel.video.view.upload.DateModel
import java.io.File

/**
 * Picks the sound for a lane of the sound track: type 0 lists the device's music, type 1 lets the
 * user pick a video and takes its sound. The pick goes back as result 126 with "GALLERY".
 */
class AudioPickerActivity : BaseActivity() {
    private val viewModel: AudioViewModel by viewModels()
    private var isLoading = false

    companion object {
        private const val TYPE = "TYPE"

        fun start(activity: BaseActivity, type: Int) {
            val intent = Intent(activity, AudioPickerActivity::class.java).putExtra(TYPE, type)
            // pick sets this same constant as its result code.
            activity.startActivityForResult(intent, Constant.REQUEST_ADD_AUDIO)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_picker)
        findViewById<ImageView>(R.id.icClose).setOnClickListener { finish() }
        viewModel.audioExtracted.observe(this) { pick(it) }
        viewModel.errorViewModel.observe(this) {
            hideDialog()
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        if (intent.getIntExtra(TYPE, 0) == 0) {
            showMusic()
        } else {
            addFragmentNoAnim(supportFragmentManager, GalleryFragment.newInstance(5, object : StickyHeaderGridAdapter.IVideoChosen {
                override fun onChosen(gallery: Gallery?) {
                    gallery ?: return
                    showProgress()
                    // The progress dialog stays until audioExtracted or errorViewModel fires; both
                    // of them hide it.
                    viewModel.addSilentAudio(gallery, this@AudioPickerActivity)
                }
            }), R.id.frAudioPicker)
        }
    }

    private fun showMusic() {
        val rvAudio = findViewById<RecyclerView>(R.id.rvAudio)
        val adapter = DateAdapter(listOf())
        rvAudio.adapter = adapter
        viewModel.listAudio.observe(this) { list ->
            isLoading = false
            val rows = list.map { DateModel().apply { date = File(it.filePath).name } }
            adapter.list = rows
            // A tapped row is matched back to its audio by position, so rows and list must keep
            // the same order.
            adapter.onClickItem = { pick(list[rows.indexOf(it)]) }
            adapter.notifyDataSetChanged()
        }
        rvAudio.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lastVisible = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // A page is asked for only when the last row is in view and no request is pending;
                // the list observer clears isLoading.
                if (!isLoading && lastVisible == adapter.itemCount - 1) loadMore()
            }
        })
        loadMore()
    }

    private fun loadMore() {
        isLoading = true
        viewModel.getAudio(this)
    }

    private fun pick(gallery: Gallery) {
        hideDialog()
        setResult(Constant.REQUEST_ADD_AUDIO, Intent().putExtra(Constant.GALLERY, gallery))
        finish()
    }
}
