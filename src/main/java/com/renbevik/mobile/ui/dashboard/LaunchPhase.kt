/*
 * Launch sheet progress: choosing, sent and polling, ready, or failed.
 */
package com.renbevik.mobile.ui.dashboard

enum class LaunchPhase { Selecting, Submitting, Done, Failed }
