/*
 * Choices for SettingProject.transaction, each holding seconds from 1 to 4.
 */
package com.bravevel.video.model

enum class TransactionVideo(val seconds: Int) {
    T1(1), T2(2), T3(3), T4(4)
}
