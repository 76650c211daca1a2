package com.velvovik.mediation

import android.util.Log

/** Logs [message] at the given [android.util.Log] priority, tagged with the source's class. */
fun debug(source: Any, message: String, priority: Int) {
    Log.println(priority, source.javaClass.simpleName, message)
}
