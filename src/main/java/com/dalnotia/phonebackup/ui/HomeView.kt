package com.dalnotia.phonebackup.ui

/**
 * Which surface the Home screen shows.
 */
private enum class HomeView { CHOOSER, SELECTING }
