/*
 * Declares an empty class, BravevelExoPlayer, with no members.
 */
package com.bravevel.video.view.detail_video.adjust

class BravevelExoPlayer
