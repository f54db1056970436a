/*
 * Holds one nullable date label that DateAdapter shows as a row.
 */
package com.bravevel.video.view.upload

class DateModel {
    var date:String? = null
}
