// Stand-ins for ExoPlayerFilter's filters (com.daasuu:ExoPlayerFilter is not served): values only,
// since the stand-in EPlayerView draws nothing.
package com.daasuu.epf.filter

open class GlFilter

class GlBrightnessFilter : GlFilter() {
    var brightness = 0f
}

class GlContrastFilter : GlFilter() {
    var contrast = 1f
}

class GlSaturationFilter : GlFilter() {
    var saturation = 1f
}

class GlHueFilter : GlFilter() {
    var hue = 0f
}

class GlFilterGroup(vararg val filters: GlFilter) : GlFilter()
