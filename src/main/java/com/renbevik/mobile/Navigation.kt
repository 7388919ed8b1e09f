package com.renbevik.mobile

import androidx.navigation.NavController

/**
 * Opens [route], unless an entry of [pattern] with the same [argName] value is already on the back
 * stack: then the screens above it are popped, so computer → terminal → computer does not stack.
 */
fun navigateAvoidingLoop(
    navController: NavController,
    route: String,
    pattern: String,
    argName: String,
    argValue: String,
) {
    val existing = navController.currentBackStack.value.lastOrNull {
        it.destination.route == pattern && it.arguments?.getString(argName) == argValue
    }
    if (existing == null) {
        navController.navigate(route) { launchSingleTop = true }
        return
    }
    while (navController.currentBackStackEntry != existing && navController.popBackStack()) Unit
}
