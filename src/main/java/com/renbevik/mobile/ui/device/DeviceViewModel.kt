/*
 * Passes the repository's device and connection flows through to the UI. It derives the
 * last-update time and a loading flag from the device state. It also lets the UI start a refresh,
 * whose progress feeds that loading flag.
 */
package com.renbevik.mobile.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.model.DevicesState
import com.renbevik.mobile.data.repository.RealtimeRepository
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeviceViewModel(
    private val repository: RealtimeRepository,
) : ViewModel() {

    val devicesState: StateFlow<DevicesState> = repository.devicesState
    val connectionState: StateFlow<ConnectionState> = repository.connectionState

    /**
     * This flow is shared only while it is collected, plus 5 seconds, so a resubscription within
     * that window reuses the upstream collection; it starts as null.
     */
    val lastUpdatedAt: StateFlow<Instant?> = repository.devicesState
        .map { it.lastUpdatedAt }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Only refresh() sets this flag, and only loading reads it.
     */
    private val _refreshing = MutableStateFlow(false)

    // Loading while a manual refresh runs or before the first device update has arrived.
    val loading: StateFlow<Boolean> = combine(_refreshing, repository.devicesState) { isRefreshing, state ->
        isRefreshing || state.lastUpdatedAt == null
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initialValue = true)

    fun refresh() {
        // The refresh runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _refreshing.value = true
            repository.refresh()
            _refreshing.value = false
        }
    }
}
