package com.meta.horizon.media

import android.graphics.Typeface

/**
 * Layout-affecting options for subtitle/caption cues.
 */
data class CueLayoutParams(
    val textSizeFraction: Float = 0.0533f,
    val bottomPaddingFraction: Float = 0.08f,
    val applyUserFontScale: Boolean = true,
    val typeface: Typeface? = null,
)
