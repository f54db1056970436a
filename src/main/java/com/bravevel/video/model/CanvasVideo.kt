/*
 * Fixed canvas aspect ratios; C169 stores width 16 and height 9.
 */
package com.bravevel.video.model

enum class CanvasVideo(val canvasWidth:Int,val canvasHeight:Int) {
    C43(4,3),C11(1,1),C169(16,9),C45(4,5);
}
