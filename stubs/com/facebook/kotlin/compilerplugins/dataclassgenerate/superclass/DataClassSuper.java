/*
 * Stand-in for the empty base class that EyeCoordinate and StereoRenderableTransform extend.
 */
package com.facebook.kotlin.compilerplugins.dataclassgenerate.superclass;

public abstract class DataClassSuper {}
