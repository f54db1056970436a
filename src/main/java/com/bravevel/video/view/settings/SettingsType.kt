/*
 * Names the five settings that a detail settings screen can edit.
 */
package com.bravevel.video.view.settings

enum class SettingsType {
    SIZE,
    CANVAS,
    OUTPUT_FORMAT,
    FRAME_RATE,
    TRANSACTION
}
