/*
 * Holds a mutable x, y, z position, defaulting to zero, tagged with an eye.
 */
package com.lorletix.media.stereoview

import com.facebook.kotlin.compilerplugins.dataclassgenerate.superclass.DataClassSuper

data class EyeCoordinate(
    val eye: StereoView.Eye,
    var x: Float = 0f,
    var y: Float = 0f,
    var z: Float = 0f,
) : DataClassSuper()
