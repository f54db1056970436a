/*
 * Lazily hands back the host activity's ViewModelStore, so view models are shared activity-wide;
 * throws if detached.
 */
package com.bravevel.video.view.detail_video.insert_text

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(
        private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
