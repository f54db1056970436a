// Stand-in for ExoPlayerFilter's EPlayerView (com.daasuu:ExoPlayerFilter is not served). The real
// view renders the player's video through OpenGL with the filter applied; this plain view only
// holds the player and the filter it is given.
package com.daasuu.epf

import android.content.Context
import android.view.View
import com.daasuu.epf.filter.GlFilter
import com.google.android.exoplayer2.SimpleExoPlayer

class EPlayerView(context: Context?) : View(context) {
    var player: SimpleExoPlayer? = null
        private set
    var filter: GlFilter? = null
        private set

    fun setSimpleExoPlayer(player: SimpleExoPlayer?): EPlayerView {
        this.player = player
        return this
    }

    fun setGlFilter(glFilter: GlFilter) {
        filter = glFilter
    }
}
