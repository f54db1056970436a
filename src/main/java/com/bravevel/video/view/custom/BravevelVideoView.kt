package com.bravevel.video.view.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * The clip tools' player; VideoView sizes itself to the shown video, so its width and height are
 * the video's on screen.
 */
class BravevelVideoView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs)
