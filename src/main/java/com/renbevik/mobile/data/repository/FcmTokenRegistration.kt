package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.OkyApi

/**
 * Forwards to tryRegisterFcmToken, returning whatever that call returns.
 */
suspend fun RealtimeRepository.registerFcmToken(api: OkyApi) = tryRegisterFcmToken(api)
