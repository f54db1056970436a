/*
 * Gson body whose JSON key "data" maps to a list of Dir.
 */
package com.bravevel.video.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ResponseDir(
    @SerializedName("data")
        var data : ArrayList<Dir>
)
