/*
 * Holds one store entry's metadata as an immutable value, plus a derived availability flag.
 */
package org.weldador.appstore

data class App(
    val id: String,
    val name: String,
    val desc: String,
    val category: String,
    val pkg: String,
    val icon: String?,
    val status: String,
    val version: String,
    val versionCode: Long,
    val apk: String?,
    val sha256: String?,
    val sizeMb: Double,
    val minAndroid: String?,
    val kind: String?,
    val developer: String,
    val featured: Boolean,
) {
    /**
     * Recomputed on each read; an entry with status "available" but a null apk still reports
     * false.
     */
    val available: Boolean get() = status == "available" && apk != null
}
