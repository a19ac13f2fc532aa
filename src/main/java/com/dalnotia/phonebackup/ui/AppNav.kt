/*
 * Builds the app's navigation graph, choosing Welcome or Home as the start screen from whether
 * setup credentials are already stored. Onboarding runs Welcome, then Setup, then Home, and Home
 * opens Progress. Leaving Progress returns to Home, either as it was or with the optional select
 * flag set to true.
 */
package com.dalnotia.phonebackup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnotia.phonebackup.setup.SetupCredentialStore

@Composable
fun AppNav() {
    val nav = rememberNavController()
    val ctx = LocalContext.current
    // Decide the start destination once: a fresh install lands on Welcome,
    // anyone already configured goes straight to Home.
    val needsSetup = remember { !SetupCredentialStore(ctx).isConfigured }

    NavHost(navController = nav, startDestination = if (needsSetup) "welcome" else "home") {
        composable("welcome") {
            // launchSingleTop keeps repeated taps on Get Started from stacking several Setup
            // screens.
            WelcomeScreen(onGetStarted = { nav.navigate("setup") { launchSingleTop = true } })
        }
        composable("setup") {
            SetupScreen(
                onConfigured = {
                    nav.navigate("home") {
                        // Removing Welcome inclusively also clears Setup above it, so pressing
                        // Back on Home exits rather than reopening onboarding.
                        popUpTo("welcome") { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }
        composable(
            "home?select={select}",
            arguments = listOf(navArgument("select") {
                type = NavType.BoolType
                defaultValue = false
            }),
        ) { backEntry ->
            val selectMode = backEntry.arguments?.getBoolean("select") ?: false
            HomeScreen(
                onProgress = { nav.navigate("progress") { launchSingleTop = true } },
                startInSelection = selectMode,
            )
        }
        composable("progress") {
            ProgressScreen(
                onBack = {
                    // Pop back to Home without needing to list every ancestor (Setup etc.)
                    // in popUpTo; fall back to a clean Home instance if pop fails.
                    if (!nav.popBackStack("home", inclusive = false)) {
                        // Progress is popped first, so the fresh Home replaces it instead of
                        // sitting above it.
                        nav.navigate("home") { popUpTo("progress") { inclusive = true }; launchSingleTop = true }
                    }
                },
                onSelectMode = {
                    nav.navigate("home?select=true") {
                        // Dropping Progress before opening Home in selection mode means Back from
                        // there does not land on Progress again.
                        popUpTo("progress") { inclusive = true }
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}
