/*
 * Supplies a pager with three pages, each a GalleryFragment created by newInstance from its page
 * index 0, 1 or 2.
 */
package com.bravevel.video.view.gallery.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.bravevel.video.view.gallery.GalleryFragment

class TabMediaAdapter(fr: FragmentManager) : FragmentStatePagerAdapter(fr) {
    override fun getItem(position: Int): Fragment {
        return GalleryFragment.newInstance(position)
    }

    override fun getCount(): Int {
        return 3
    }


}
