package com.bravevel.video.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The signed-in account: the login request carries email and password, and the answer adds the
 * access token. Stored in the USER table, one row per email.
 */
@Entity(tableName = "USER")
data class User(
    @PrimaryKey
    var email: String = "",
    var password: String? = null
) {
    var accessToken: String? = null
}
