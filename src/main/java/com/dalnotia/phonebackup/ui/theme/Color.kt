/*
 * Defines opaque brand seed colors and two Material 3 color-role sets, light and dark, written as
 * 0xAARRGGBB. Some roles alias a seed, so editing that seed changes the role too. Others repeat a
 * value as a separate literal, which must be edited in each place to stay matched.
 */
package com.dalnotia.phonebackup.ui.theme

import androidx.compose.ui.graphics.Color

// ---- Brand seed palette (teal/amber) ----
val Teal700 = Color(0xFF00695C)
val Teal500 = Color(0xFF2E9E8F)
val Teal200 = Color(0xFF7FD8C8)
val Teal900 = Color(0xFF00352E)

val Amber600 = Color(0xFFC77800)
val Amber300 = Color(0xFFFFC46B)
val Amber900 = Color(0xFF4A2C00)

// ---- Light scheme ----
val md_light_primary = Teal700
/**
 * Each on- color is the content color for text and icons drawn over the role it names, here white
 * on Teal700.
 */
val md_light_onPrimary = Color(0xFFFFFFFF)
val md_light_primaryContainer = Color(0xFF9FF2E3)
val md_light_onPrimaryContainer = Color(0xFF00201B)

val md_light_secondary = Amber600
val md_light_onSecondary = Color(0xFFFFFFFF)
val md_light_secondaryContainer = Color(0xFFFFDDB0)
val md_light_onSecondaryContainer = Color(0xFF291800)

val md_light_background = Color(0xFFFBFDFA)
val md_light_onBackground = Color(0xFF191C1B)
val md_light_surface = Color(0xFFFBFDFA)
val md_light_onSurface = Color(0xFF191C1B)
val md_light_surfaceVariant = Color(0xFFDAE5E1)
val md_light_onSurfaceVariant = Color(0xFF3F4946)
val md_light_outline = Color(0xFF6F7976)

val md_light_error = Color(0xFFBA1A1A)
val md_light_onError = Color(0xFFFFFFFF)
val md_light_errorContainer = Color(0xFFFFDAD6)
val md_light_onErrorContainer = Color(0xFF410002)

// ---- Dark scheme ----
val md_dark_primary = Teal200
/**
 * The dark on-colors switch to the dark seeds, so Teal900 content sits on the light Teal200
 * primary.
 */
val md_dark_onPrimary = Teal900
val md_dark_primaryContainer = Color(0xFF005046)
val md_dark_onPrimaryContainer = Color(0xFF9FF2E3)

val md_dark_secondary = Amber300
val md_dark_onSecondary = Amber900
val md_dark_secondaryContainer = Color(0xFF694300)
val md_dark_onSecondaryContainer = Color(0xFFFFDDB0)

/**
 * The dark background and surface reuse the light scheme's onBackground literal, just as the dark
 * surfaceVariant reuses the light onSurfaceVariant.
 */
val md_dark_background = Color(0xFF191C1B)
val md_dark_onBackground = Color(0xFFE0E3E1)
val md_dark_surface = Color(0xFF191C1B)
val md_dark_onSurface = Color(0xFFE0E3E1)
val md_dark_surfaceVariant = Color(0xFF3F4946)
val md_dark_onSurfaceVariant = Color(0xFFBEC9C5)
val md_dark_outline = Color(0xFF899390)

val md_dark_error = Color(0xFFFFB4AB)
val md_dark_onError = Color(0xFF690005)
val md_dark_errorContainer = Color(0xFF93000A)
val md_dark_onErrorContainer = Color(0xFFFFDAD6)
