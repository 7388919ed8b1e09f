/*
 * Working when any matched terminal is active, otherwise Idle.
 */
package com.renbevik.mobile.ui.dashboard

enum class ProjectState { Working, Idle }
