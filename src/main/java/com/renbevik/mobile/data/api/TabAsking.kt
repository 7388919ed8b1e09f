/*
 * All-default fields give Gson a no-arg constructor, so missing keys stay empty.
 */
package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

data class TabAsking(
    val id: String = "",
    @SerializedName("terminal_instance_id") val terminalInstanceId: String = "",
    val question: String = ""
)
