/*
 * Holds state shared by the settings screens: the text LiveData hold labels for display, the typed
 * values hold the current choices that SettingsFragment copies into the project's setting on done,
 * and projectVideo holds the project being configured.
 */
package com.bravevel.video.view.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.FrameRateVideo
import com.bravevel.video.model.OutputVideo
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.QualityVideo
import com.bravevel.video.model.TransactionVideo

class SettingsViewModel : ViewModel() {

    // hiển thị
    val canvas = MutableLiveData<String>()
    val size = MutableLiveData<String>()
    val frameRate = MutableLiveData<String>()
    val outputFormat = MutableLiveData<String>()
    val transaction = MutableLiveData<String>()
    // dùng để gán lại setting
    val canvasValue = MutableLiveData<CanvasVideo>()
    val sizeValue = MutableLiveData<QualityVideo>()
    val frameRateValue = MutableLiveData<FrameRateVideo>()
    val outputFormatValue = MutableLiveData<OutputVideo>()
    val outputTransactionValue = MutableLiveData<TransactionVideo>()

    val onChoose = MutableLiveData<Boolean>()

    /**
     * Must be set before done is pressed, or the done button in SettingsFragment ignores the tap.
     */
    val projectVideo = MutableLiveData<ProjectVideo>()
}
