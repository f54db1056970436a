/*
 * Feeds a two-page tab pager: page 0 is a new SlideEditorFragment given this adapter's listener,
 * and every other position gets a new SoundTrackFragment.
 */
package com.bravevel.video.view.editor.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.bravevel.video.view.editor.SlideEditorFragment
import com.bravevel.video.view.editor.SoundTrackFragment

class TabEditorAdapter(fr: FragmentManager, val listener: SlideEditorFragment.IMarkClick) : FragmentStatePagerAdapter(fr) {
    override fun getItem(position: Int): Fragment {
        // getCount limits positions to 0 and 1, so the else branch serves only page 1.
        return if (position == 0) {
            SlideEditorFragment().apply {
               listener = this@TabEditorAdapter.listener
            }
        } else {
            SoundTrackFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
