/*
 * Registers OkyWidget as the Glance widget this app-widget receiver drives.
 */
package com.renbevik.mobile.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class OkyWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = OkyWidget()
}
