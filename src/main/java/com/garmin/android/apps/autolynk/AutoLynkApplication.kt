/*
 * Starts the app process: it stores the application instance for static access, sets up logging,
 * then picks the AppLog backend from LogHelper's debug setting.
 */
package com.garmin.android.apps.autolynk

import android.app.Application
import android.content.Context
import app.log.export.LogManager
import app.logging.LoggerConfig
import app.logging.LoggerManager
import com.garmin.android.apps.autolynk.logging.LogHelper

/**
 * The manifest's application class: keeps its instance for the rest of the app.
 */
class AutoLynkApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first so that getInstance and getAppContext already work during the logging setup
        // below; calling them before onCreate throws, because the lateinit field is still unset.
        instance = this
        // Logging starts at launch: files/logs/app.log, and the backend the stored log-save choice names.
        LoggerManager.init(this, LoggerConfig())
        LogManager.setImplementation(
            if (LogHelper.isDebugEnabled()) LogManager.Implementation.GLogger else LogManager.Implementation.AndroidLog
        )
    }

    companion object {
        private lateinit var instance: AutoLynkApplication

        fun getInstance(): AutoLynkApplication = instance

        fun getAppContext(): Context = instance.applicationContext
    }
}
