package com.dalnotia.phonebackup.ui

/**
 * Which surface the Home screen shows.
 */
enum class HomeView { CHOOSER, SELECTING }
