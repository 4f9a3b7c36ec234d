package com.meta.horizon.media

import android.content.Context

/**
 * The display settings that place subtitle cues: the user's font scale.
 */
data class DisplayConfig(val fontScale: Float) {
    companion object {
        fun fromContext(context: Context): DisplayConfig =
            DisplayConfig(context.resources.configuration.fontScale)
    }
}
