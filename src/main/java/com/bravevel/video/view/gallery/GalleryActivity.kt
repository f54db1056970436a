/*
 * Lets the user pick images and videos from device storage, shows the chosen items in a horizontal
 * strip, and on Done either returns the selection to the caller or creates a new project. Setup in
 * init runs only once both storage permissions are held, either right away in onCreate or after
 * the permission result arrives. The observers on GalleryViewModel drive the flow: the Done button
 * starts convertImageToVideo, hasProcessImage then returns the list or inserts a ProjectVideo, and
 * listProject opens SettingsActivity after a successful insert. A CloseActivityBroadcast is
 * registered in onResume so another screen can close this one.
 */
package com.bravevel.video.view.gallery

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.TypePickMedia
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.PermissionUtil
import com.bravevel.video.view.gallery.adapter.StickyHeaderGridAdapter
import com.bravevel.video.view.gallery.adapter.TabMediaAdapter
import com.bravevel.video.view.services.CloseActivityBroadcast
import com.bravevel.video.view.settings.SettingsActivity
import kotlinx.android.synthetic.main.activity_gallery.*
import java.io.Serializable

class GalleryActivity : BaseActivity() {

    /**
     * Built in initData, which onCreate runs before onResume, so it is set before registerReceiver
     * uses it.
     */
    private lateinit var mReceiverCloseActivity: CloseActivityBroadcast
    private val viewModel: GalleryViewModel by viewModels()
    /**
     * Both permissions must be granted; checkPermissions is given the whole list and gates init.
     */
    private val permissionUpdate: List<String> =
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).toList()
    private var adapter: StickyHeaderGridAdapter? = null
    /**
     * Stays PICK_MEDIA when the intent has no TYPE_PICK_MEDIA extra; it decides what Done and
     * hasProcessImage do.
     */
    private var typePickMedia: TypePickMedia = TypePickMedia.PICK_MEDIA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        // If permission is already held, init runs synchronously here; otherwise it is deferred to
        // onRequestPermissionsResult.
        requestReadStoragePermission()
        initData()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiverCloseActivity, IntentFilter("com.bravevel.closeactivity"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the selection kept in the view model as the screen is destroyed.
        viewModel.listChosen.value = arrayListOf()
        unregisterReceiver(mReceiverCloseActivity)
    }

    private fun initData() {
        mReceiverCloseActivity = CloseActivityBroadcast(this)
        // The extra, when present, is cast directly to TypePickMedia.
        intent?.getSerializableExtra("TYPE_PICK_MEDIA")?.let {
            typePickMedia = it as TypePickMedia
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Other request codes are ignored, and the real permission state is checked again instead
        // of reading grantResults.
        if (requestCode == Constant.REQUEST_CODE_READ_STORAGE) {
            if (PermissionUtil.checkPermissions(this, permissionUpdate)) {
                init()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.permission_denied),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun requestReadStoragePermission() {
        if (PermissionUtil.checkPermissions(this, permissionUpdate)) {
            init()
        } else {
            PermissionUtil.requestPermissions(
                this,
                Constant.REQUEST_CODE_READ_STORAGE,
                permissionUpdate
            )
        }
    }

    private fun init() {
        viewModel.fetchGalleryImages(this)
        // Each non-null emission rebuilds the strip adapter from scratch and refreshes the
        // selected count.
        viewModel.listChosen.observe(this, { listChosen ->
            if (listChosen != null)
                initAdapter()
        })

        // Reacts only to true and hides the progress shown by Done. INSERT_TO_SLIDE_NORMAL hands
        // back the whole chosen list as LIST_ADD_MORE, with REQUEST_CODE_ADD_MORE_GALLERY as the
        // result code. Every other type saves a new project with default settings.
        viewModel.hasProcessImage.observe(this, {
            if (it == true) {
                hideDialog()
                when (typePickMedia) {
                    TypePickMedia.INSERT_TO_SLIDE_NORMAL -> {
                        val intent = Intent()
                        intent.putExtra("LIST_ADD_MORE", viewModel.listChosen.value!! as Serializable)
                        setResult(Constant.REQUEST_CODE_ADD_MORE_GALLERY, intent)
                        finish()
                    }
                    else -> {
                        val videoProject = ProjectVideo(
                            galleries = viewModel.listChosen.value!!,
                            setting = SettingProject()
                        )
                        viewModel.insertProject(videoProject)
                    }
                }
            }
        })

        viewModel.errorProcess.observe(this, {
            if (it != null && it.isNotEmpty()) {
                hideDialog()
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            }
        })

        // listProject is nullable, so this observer may never attach. insertSuccess is reset
        // before navigating, so later list updates do not open settings again.
        viewModel.listProject?.observe(this, {
            if (it != null && it.isNotEmpty() && viewModel.insertSuccess) {
                viewModel.insertSuccess = false
                // open the settings screen for the first project in the list
                SettingsActivity.start(this, it[0], 0)
            }
        })

        tvAll?.setOnClickListener { changeTab(0) }

        tvImage?.setOnClickListener { changeTab(1) }

        tvVideo?.setOnClickListener { changeTab(2) }

        icClose?.setOnClickListener { onBackPressed() }

        // An empty or null selection only shows a toast; nothing is processed.
        icDone?.setOnClickListener {
            if (viewModel.listChosen.value.isNullOrEmpty()) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.please_take_at_least_one),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                if (typePickMedia != TypePickMedia.INSERT_TO_SLIDE_BLANK) {
                    showProgress()
                    viewModel.convertImageToVideo(context = this)
                } else {
                    // Blank-slide insertion needs exactly one image. For example, two images, or a
                    // single video, show must_pick_one, while one image is returned as GALLERY
                    // with REQUEST_ADD_MORE_IMAGE_TO_BLANK.
                    if (viewModel.listChosen.value!!.size > 1 || viewModel.listChosen.value!!.any { item ->
                            item.type == GalleryType.VIDEOS
                        }) {
                        Toast.makeText(this, getString(R.string.must_pick_one), Toast.LENGTH_LONG).show()
                    } else {
                        val intent = Intent()
                        intent.putExtra("GALLERY", viewModel.listChosen.value!![0])
                        setResult(Constant.REQUEST_ADD_MORE_IMAGE_TO_BLANK, intent)
                        finish()
                    }
                }
            }
        }

        // Tab indices 0, 1 and 2 (all, image, video) are used as pager positions, so swiping and
        // tapping a tab label both go through changeTab.
        findViewById<ViewPager>(R.id.vpMedia).adapter = TabMediaAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vpMedia).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                changeTab(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Keeps pages up to two positions away from the current one alive, so the three tab
        // positions used here stay loaded while switching.
        vpMedia?.offscreenPageLimit = 2
    }

    private fun initAdapter() {
        // Wraps the current chosen list and passes the view model along with the value 4.
        adapter = StickyHeaderGridAdapter(viewModel.listChosen.value!!, 4, viewModel)
        rvChosen.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvChosen.adapter = adapter
        tvCountSelected?.text = viewModel.listChosen.value!!.size.toString()
    }

    private fun changeTab(tab: Int) {
        // v1 shows only on tab 2 and v2 only on tab 0, so tab 1 shows neither.
        v1.visibility = if (tab == 2) View.VISIBLE else View.GONE
        v2.visibility = if (tab == 0) View.VISIBLE else View.GONE
        vpMedia?.currentItem = tab
        // The selected tab gets the chosen background and white text, and the other two get the
        // plain tab background and brown text.
        tvAll.background =
            if (tab == 0) ContextCompat.getDrawable(this, R.drawable.bg_chosen_type_media) else ContextCompat.getDrawable(
                this,
                R.drawable.bg_tab_media
            )
        tvImage.background =
            if (tab == 1) ContextCompat.getDrawable(this, R.drawable.bg_chosen_type_media) else ContextCompat.getDrawable(
                this,
                R.drawable.bg_tab_media
            )
        tvVideo.background =
            if (tab == 2) ContextCompat.getDrawable(this, R.drawable.bg_chosen_type_media) else ContextCompat.getDrawable(
                this,
                R.drawable.bg_tab_media
            )

        tvAll.setTextColor(if (tab == 0) ContextCompat.getColor(this, R.color.colorWhite) else ContextCompat.getColor(this, R.color.colorBrown))
        tvImage.setTextColor(if (tab == 1) ContextCompat.getColor(this, R.color.colorWhite) else ContextCompat.getColor(this, R.color.colorBrown))
        tvVideo.setTextColor(if (tab == 2) ContextCompat.getColor(this, R.color.colorWhite) else ContextCompat.getColor(this, R.color.colorBrown))
    }
}
