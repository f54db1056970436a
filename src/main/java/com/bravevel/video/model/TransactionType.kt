/*
 * Two kinds, FADE_IN and FADE_OUT, numbered 0 and 1 in type.
 */
package com.bravevel.video.model

enum class TransactionType(val type: Int) {
    FADE_IN(0), FADE_OUT(1)
}
