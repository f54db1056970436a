/*
 * Builds FFmpeg argument arrays for single editing steps such as overlaying, colour adjusting,
 * merging clips, trimming, muting, mixing audio, cropping and zooming, and runs one of them
 * through mobile-ffmpeg asynchronously. Every builder returns an Array<String> whose input paths
 * and filter graphs are wrapped in double quotes, because main joins the array with spaces into
 * one command string, and those quotes keep paths and graphs as single arguments. A caller builds
 * an array, then passes it to main with the same output file, and gets the result back through
 * OptiFFMpegCallback. The only mutable state is timeStart, which main sets and its completion
 * callback reads.
 */
package com.bravevel.video.ffmpeg

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Log
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.ExecuteCallback
import com.arthenica.mobileffmpeg.FFmpeg
import com.bravevel.video.model.Audio
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Mark
import com.bravevel.video.model.OverlayImage
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.TransactionType
import java.io.File
import java.io.IOException

class OptiVideoEditor(private val context: Context) {
    val TAG: String = "RUN_FFMPEG_CMD"
    /**
     * Set at each main call and read when that run completes, so two runs overlapping on one
     * instance share this value.
     */
    var timeStart: Long = 0
    companion object {
        /**
         * Creates a new editor on every call; nothing is cached.
         */
        fun with(context: Context): OptiVideoEditor {
            return OptiVideoEditor((context))
        }
    }


    /**
     * Input 0 is the video and input 1 the image; the image is scaled to imageWidth x imageHeight
     * and its top-left corner placed at position x:y, while audio is copied untouched. A null
     * filePath throws before any array is built.
     */
    fun addImageToVideo(
            videoFile: File,
            overlayImage: OverlayImage,
            outputFile: File,
    ): Array<String> {
        //x: left, y : top
        val strOverlay = "\"[1:v]scale=" +
                overlayImage.imageWidth + ":" + overlayImage.imageHeight +
                " [ovrl],[0:v][ovrl]overlay=" +
                overlayImage.position?.x + ":" + overlayImage.position?.y + "\""
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-i",
                "\"" + overlayImage.filePath!! + "\"",
                "-filter_complex",
                strOverlay,
                "-preset",
                "ultrafast",
                "-codec:a",
                "copy",
                outputFile.path
        )

    }

    /**
     * Keeps the width and multiplies the height by 16/9, for example 1080x1080 becomes 1080x1920;
     * this stretches the picture rather than padding it, and the video is re-encoded with libx264.
     */
    fun canvasVideo(
            videoPath: String,
            outputFile: File,
    ): Array<String> {
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoPath + "\"",
                "-vf",
                "scale=iw:ih*16/9",
                "-c:v",
                "libx264",
                "-c:a",
                "copy",
                outputFile.path
        )

    }

    /**
     * Each Float is inserted through its toString, so brightness 0.1 appears as 0.1; the hue
     * filter gets the hue value followed by a fixed 1.
     */
    fun adjustVideo(
            videoPath: String,
            outputFile: File,
            brightness: Float,
            contrast: Float,
            saturation: Float,
            hue: Float
    ): Array<String> {

        return arrayOf(
                "-y",
                "-i",
                "\"" + videoPath + "\"",
                "-filter_complex",
                "eq=brightness=$brightness:saturation=$saturation:contrast=$contrast,hue=$hue:1",
                "-c:v",
                "libx264",
                "-preset",
                "ultrafast",
                "-c:a",
                "copy",
                outputFile.path
        )
    }

    /**
     * Gives each gallery item its own input, fits each clip into a widthRatio x resolution frame,
     * applies its fade and texts, and joins all clips with concat. Every input must carry an audio
     * stream, because [$i:a] is referenced for each clip.
     */
    fun mergeVideos(
            projectVideo: ProjectVideo,
            outputFile: File
    ): Array<String> {

        val galleries = projectVideo.galleries
        val sizeWidth = projectVideo.setting.canvas.canvasWidth
        val sizeHeight = projectVideo.setting.canvas.canvasHeight
        val resolution = projectVideo.setting.size.quality
        // Canvas aspect ratio applied to the quality height, for example a 16x9 canvas at quality
        // 720 gives 16*720/9 = 1280.
        val widthRatio = (sizeWidth * resolution) / sizeHeight
        // Fade length in seconds, shared by every clip.
        val second = projectVideo.setting.transaction.seconds

        val listVideo: ArrayList<String> = arrayListOf()
        listVideo.add("-y")
        for (data in galleries) {
            listVideo.add("-i")
            listVideo.add("\"" + data.filePath + "\"")
        }
        listVideo.add("-filter_complex")

        var strConcat = ""
        var strScale: StringBuilder = StringBuilder()
        for (i in galleries.indices) {
            // scale and pad each clip to the canvas, then apply its transition and texts
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(galleries[i].filePath)
            // Duration is in milliseconds; it is only needed for the fade-out start below.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
            // Released inside the loop so that only one retriever is open at a time.
            retriever.release()

            val strText = getStrDrawText(galleries[i].listText)

            // Because this when yields a value, any new TransactionType value needs its own branch
            // here.
            val typeTransaction = when (galleries[i].transactionType) {
                TransactionType.FADE_IN -> {
                    "fade=t=in:st=0:d=$second"
                }
                TransactionType.FADE_OUT -> {
                    // Whole seconds minus the fade length, for example 10500 ms with a 2 s fade
                    // gives 10 - 2 = 8.
                    val startFadeOut = (duration / 1000) - second
                    "fade=t=out:st=" + startFadeOut + ":d=" + second
                }
            }

            // concat needs each segment's video label followed by its audio label, in clip order.
            strConcat += "[Scaled$i][$i:a]"

            // Scales down to fit, keeping the aspect ratio, pads to the full width with the
            // picture centred, sets square pixels, then appends the fade and any drawtext filters;
            // getStrDrawText supplies its own leading commas.
            strScale.append("[$i:v]scale='min(" + widthRatio + ", iw)':'min(" + resolution + ", ih)':force_original_aspect_ratio=decrease,pad=" + widthRatio + ":'max(" + resolution + ", ih)':(ow-iw)/2:(oh-ih)/2,setsar=sar=1,$typeTransaction$strText[Scaled$i];")

            // The concat input labels are appended once, after the last clip's chain and its
            // closing semicolon.
            if (i == galleries.size - 1) {
                strScale.append(strConcat)
            }

        }

        // n must equal the number of clips; one video and one audio output come out as [v] and
        // [a].
        strScale.append(" concat=n=" + galleries.size + ":v=1:a=1 [v][a]")
        val cmd = arrayOf(
                "-map", "[v]", "-map", "[a]",
                "-r", projectVideo.setting.framerate.framteRate.toString(),
                "-preset", "ultrafast",
                outputFile.path
        )

        // The whole graph becomes one quoted element placed straight after -filter_complex,
        // followed by the maps, the frame rate, the preset and the output.
        return listVideo.toTypedArray() + "\"" + strScale.toString() + "\"" + cmd

    }


    /**
     * Returns an empty string for a null or empty list; otherwise each text adds ",drawtext=..."
     * with its font size doubled and its opacity percent turned into a 0 to 1 alpha, for example
     * 75 becomes 0.75. strX and strY are inserted as given.
     */
    private fun getStrDrawText(listText: ArrayList<DecorationText>?): String {
        var strText = ""
        if (!listText.isNullOrEmpty()) {
            for (text in listText) {
                strText +=
                        ",drawtext=fontfile=" + text.fontPath + ":text=" + escapeDrawText(text.text.toString()) + ": fontcolor=" + text.colorCode + "@" + (text.opacity.toFloat() / 100) + ":" +
                                " fontsize=" + text.textSize * 2 + ": x=" + text.position?.strX + ":y=" + text.position?.strY

            }
        }

        return strText
    }

    /**
     * Example: "5%:" becomes 5\%: after the first step, 5\\%\: after the second and 5\\\\%\\:
     * after the third.
     */
    private fun escapeDrawText(value: String): String {
        // drawtext text expansion, then option value, then filtergraph and command string quoting
        val expanded = value.replace("\\", "\\\\").replace("%", "\\%")
        val option = StringBuilder()
        for (c in expanded) {
            // Backslash, quote and colon would otherwise end or split the drawtext option value.
            if (c == '\\' || c == '\'' || c == ':') option.append('\\')
            option.append(c)
        }
        val graph = StringBuilder()
        for (c in option) {
            // The double quote is escaped too, because mergeVideos wraps the whole graph in double
            // quotes.
            if (c == '\\' || c == '\'' || c == '[' || c == ']' || c == ',' || c == ';' || c == '"') graph.append('\\')
            graph.append(c)
        }
        return graph.toString()
    }

    /**
     * -ss placed before -i seeks the input; the streams are copied without re-encoding.
     */
    fun trimVideo(
            startTime: String,
            endTime: String,
            outputFile: File,
            videoPath: String
    ): Array<String> {
        return arrayOf(
                "-y",
                "-ss",
                startTime,// time start
                "-i",
                "\"" + videoPath + "\"",
                "-t",
                endTime, // time duration
                "-c",
                "copy", //mode copy file
                outputFile.path
        )
    }

    /**
     * volume is a gain factor, so 1.0 leaves the level unchanged and 0.5 halves it; no codec is
     * named, so ffmpeg picks its defaults for the output.
     */
    fun changeVolume(volume: Float, videoFile: File, outputFile: File): Array<String> {
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-filter:a",
                "volume=$volume",
                "-preset",
                "ultrafast",
                outputFile.path
        )
    }

    /**
     * -vn drops the video and the audio is copied, so the output file's extension must suit the
     * source audio codec.
     */
    fun extractorAudio(
            videoFile: File,
            outputFile: File
    ): Array<String> {
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-vn",
                "-acodec",
                "copy", //mode copy file
                outputFile.path
        )
    }


    /**
     * Here -ss and -to come after -i and are output options, and -to is an end position rather
     * than a duration.
     */
    fun trimAudio(audioFile: File, startTime: String, endTime: String, outputFile: File): Array<String> {
        return arrayOf(
                "-y",
                "-i",
                "\"" + audioFile.path + "\"",
                "-ss",
                startTime,
                "-to",
                endTime,
                outputFile.path
        )
    }

    /**
     * Each mark mutes the audio between its start and end, which are divided by 1000, for example
     * 2000 to 5000 becomes between(t,2,5).
     */
    fun removeAudio(audioFile: File, listMark: ArrayList<Mark>, outputFile: File): Array<String> {

        var strFilter = ""
        listMark.forEach {
            strFilter += "volume=enable='between(t,${it.startMark / 1000},${it.endMark / 1000})':volume=0,"
        }

        // Drops the trailing comma; listMark must not be empty, since substring(0, -1) throws.
        val newStrFilter = strFilter.substring(0, strFilter.length - 1)

        return arrayOf(
                "-y",
                "-i",
                "\"" + audioFile.path + "\"",
                "-af",
                "\"$newStrFilter\"",
                "-c:v",
                "copy",
                outputFile.path
        )

    }


    fun splitVideo(
            videoFilePath: String,
            startTime: String,
            segmentTime: String,
            outputFile: File
    ): Array<String> {
        return arrayOf(
                "-y",
                "-ss",
                startTime,
                "-i",
                "\"" + videoFilePath + "\"",
                "-t",
                segmentTime,
                "-c",
                "copy",
                outputFile.path
        )
    }

    /**
     * Input 0 is the video and inputs 1 and 2 are the audio tracks; only one or two tracks are
     * handled. Any size other than 1 gets the three-input amix.
     */
    fun mergeAudioIntoVideo(
            listAudio: ArrayList<Audio>,
            videoFile: File,
            outputFile: File
    ): Array<String> {

        // delay each audio track to its start time, then mix it with the video's audio
        var strFilter = ""
        listAudio.forEach {
            // adelay takes milliseconds for the left and right channels, for example a start of
            // 2500 gives adelay=2500|2500; a start of zero or less becomes 1.
            strFilter += "[" + (listAudio.indexOf(it) + 1) + "]adelay=${if (it.startAudioTime <= 0) 1 else it.startAudioTime}|${if (it.startAudioTime <= 0) 1 else it.startAudioTime}[aud${listAudio.indexOf(it) + 1}];"
        }

        strFilter += if (listAudio.size == 1) {
            "[0][aud1]amix=2"
        } else {
            "[0][aud1][aud2]amix=3"
        }

        // The number of -i inputs must match the [1] and [2] labels used in strFilter.
        return if (listAudio.size == 2)
            arrayOf(
                    "-y",
                    "-i",
                    "\"" + videoFile.path + "\"",
                    "-i",
                    "\"" + listAudio[0].audioPath!! + "\"",
                    "-i",
                    "\"" + listAudio[1].audioPath!! + "\"",
                    "-filter_complex",
                    strFilter,
                    "-c:v",
                    "copy",
                    outputFile.path
            )
        else {
            // Used for every list size other than 2, with only the first track as input.
            arrayOf(
                    "-y",
                    "-i",
                    "\"" + videoFile.path + "\"",
                    "-i",
                    "\"" + listAudio[0].audioPath!! + "\"",
                    "-filter_complex",
                    strFilter,
                    "-c:v",
                    "copy",
                    outputFile.path
            )
        }
    }

    /**
     * aevalsrc=0 generates endless silence, so -shortest stops the output at the video's end; the
     * result has an audio stream, which mergeVideos needs for each input.
     */
    fun addSilentVideo(
            inputFile: File,
            outputFile: File
    ): Array<String> {

        return arrayOf(
                "-y",
                "-i",
                "\"" + inputFile.path + "\"",
                "-f",
                "lavfi",
                "-i",
                "aevalsrc=0",
                "-shortest",
                "-c:v",
                "copy",
                outputFile.path
        )
    }

    /**
     * Loops the still image and cuts the output at duration seconds, encoding it with libx264 in
     * the yuv420p pixel format.
     */
    fun imageToVideo(imagePath: String, duration: Int, outputFile: File): Array<String> {
        return arrayOf(
                "-y",
                "-loop",
                "1",
                "-i",
                "\"" + imagePath + "\"",
                "-c:v",
                "libx264",
                "-t",
                duration.toString(),
                "-pix_fmt",
                "yuv420p",
                outputFile.path
        )

    }

    /**
     * hflip mirrors each frame left to right.
     */
    fun flipVideo(videoFile: File, outputFile: File): Array<String> {
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-vf",
                "hflip",
                "-preset",
                "ultrafast",
                "-c:a",
                "copy",
                outputFile.path
        )
    }

    /**
     * Removes x pixels from the left and right and y pixels from the top and bottom, for example
     * 1920x1080 with x=100 and y=50 gives crop=1720:980:100:50.
     */
    @Throws(IOException::class)
    fun zoomVideo(videoFile: File, outputFile: File, x: Int, y: Int): Array<String> {

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoFile.path)

        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()

        retriever.release()

        val strFilter = "\"crop=" + (width - (x * 2)) + ":" + (height - (y * 2)) + ":" + x + ":" + y + "\""
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-filter:v",
                strFilter,
                "-preset",
                "ultrafast",
                "-c:v",
                "libx264",
                "-c:a",
                "copy",
                outputFile.path
        )

    }

    /**
     * Caps the scaled size at width*mScale by height*mScale, for example 1280 * 1.5 = 1920.0, then
     * pads to width x height with the picture centred.
     */
    fun zoomIn(videoFile: File, outputFile: File, width: Int, height: Int, mScale: Float): Array<String> {
        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-vf",
                "\"scale='min(${width * mScale},iw)':min'(${height * mScale}, ih)':force_original_aspect_ratio=decrease,pad=$width:$height:(ow-iw)/2:(oh-ih)/2\"",
                "-preset",
                "ultrafast",
                "-c:v",
                "libx264",
                "-c:a",
                "copy",
                outputFile.path
        )

    }


    /**
     * Keeps a width x height region whose top-left corner is at x, y.
     */
    fun cropVideo(videoFile: File, width: Int, height: Int, x: Int, y: Int, outputFile: File): Array<String> {

        return arrayOf(
                "-y",
                "-i",
                "\"" + videoFile.path + "\"",
                "-filter:v",
                "crop=$width:$height:$x:$y",
                "-preset",
                "ultrafast",
                "-c:v",
                "libx264",
                "-c:a",
                "copy",
                outputFile.path
        )


    }




    /**
     * Joins the arguments with single spaces and runs the result through FFmpeg.executeAsync, so
     * this returns before the command finishes and the callback reports the result later.
     */
    fun main(cmd: Array<String>, outputFile: File, callback: OptiFFMpegCallback) {

        var cmdStr = ""
        for (i in cmd.indices) {
            cmdStr += if (i != 0)
                " " + cmd[i]
            else
                cmd[i]
        }

        Log.d("CMD-FFMPEG",cmdStr)

        try {
            // Taken just before the run starts, so the logged time covers the whole execution.
            timeStart = SystemClock.elapsedRealtime()
            FFmpeg.executeAsync(cmdStr, object : ExecuteCallback {
                override fun apply(executionId: Long, returnCode: Int) {
                    if (returnCode == RETURN_CODE_SUCCESS) {
                        Log.i(TAG, "completed successfully. Total time : " + (SystemClock.elapsedRealtime() - timeStart) / 1000 + " seconds")
                        // TYPE_VIDEO is reported for every successful command, including the
                        // audio-only ones.
                        callback.onSuccess(outputFile, OptiOutputType.TYPE_VIDEO)
                    } else if (returnCode == RETURN_CODE_CANCEL) {
                        Log.i(TAG, "Async command execution cancelled by user.")
                        // A partial output is deleted, so an existing file means only success.
                        if (outputFile.exists()) {
                            outputFile.delete()
                        }
                        // The message "cancel" lets callers tell a cancelled run from a failed
                        // one, which reports "false".
                        callback.onFailure(IOException("cancel"))
                    } else {
                        Log.i(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode))
                        //Operation failed because of {returnCode}
                        if (outputFile.exists()) {
                            outputFile.delete()
                        }
                        callback.onFailure(IOException("false"))
                    }
                }
            })
        } catch (e: Exception) {
           // Only exceptions thrown while starting the run land here; failures during execution
           // arrive through the return code.
           callback.onFailure(e)
        }
    }

}
