/*
 * Names a fixed set of glyph constants, with no data or behavior attached.
 */
package org.weldador.appstore

enum class Glyph {
    SEARCH, MORE, COMPOSE, BACK, PLUS, EMOJI, MIC, SEND,
    GALLERY, CAMERA, VIDEO, LOCATION, CONTACT,
    PHONE, CHAT, BELL, BUBBLE, BLOCK, CLOUD, PALETTE,
    CHEVRON, CHECK, CLOSE, SIM, ARCHIVE, GROUP, STAR, GRID, DOWNLOAD
}
