package com.dalnotia.phonebackup.ui

/**
 * Navigation destinations as string constants.
 */
object Routes {
    /**
     * Screens navigate and compare with these strings, so a value must stay the same everywhere it
     * is used.
     */
    const val WELCOME: String = "welcome"
    const val SETUP: String = "setup"
    const val HOME: String = "home"
    const val PROGRESS: String = "progress"
}
