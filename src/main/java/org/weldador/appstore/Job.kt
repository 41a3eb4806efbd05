/*
 * Models a job as downloading with a progress value, installing, or failed with a message.
 */
package org.weldador.appstore

sealed class Job {
    data class Downloading(val pct: Int) : Job()
    object Installing : Job()
    data class Failed(val msg: String) : Job()
}
