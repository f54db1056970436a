/*
 * Keeps the application object in a static field once onCreate runs.
 */
package com.bravevel.video

import android.app.Application

class BravevelApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {

        private lateinit var instance: BravevelApplication

        /**
         * Throws if called before onCreate has assigned instance.
         */
        fun getInstances(): BravevelApplication {
            return instance
        }
    }
}
