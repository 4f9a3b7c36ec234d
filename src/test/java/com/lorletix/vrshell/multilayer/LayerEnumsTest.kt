/*
 * Checks the layer enums' lookups and LayerResizeBehaviorEnum.measureView. fromId and fromValue
 * return the matching constant, or null when none matches. For shapes and stereo modes the id and
 * the shell value can differ, so each must be looked up by its own key. measureView keeps the
 * given size for sides the behaviour does not wrap, and uses the view's unconstrained measure for
 * sides it does.
 */
package com.lorletix.vrshell.multilayer

import android.util.Size
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayerEnumsTest {
    @Test
    fun lookupsByIdAndShellValue() {
        assertEquals(BorderRadiusTypeEnum.Bottom, BorderRadiusTypeEnum.fromId(4))
        // Ids beyond the defined ones, such as 5, give null rather than throwing.
        assertNull(BorderRadiusTypeEnum.fromId(5))
        assertEquals(BorderRadiusTypeEnum.Top, BorderRadiusTypeEnum.fromValue("TOP"))
        assertNull(BorderRadiusTypeEnum.fromValue(""))

        assertEquals(LayerOriginEnum.DEBUG, LayerOriginEnum.fromId(3))
        assertNull(LayerOriginEnum.fromId(2))
        // The shell value "TASKBAR" is not the constant's name TASK_BAR, so fromValue cannot be
        // replaced by valueOf.
        assertEquals(LayerOriginEnum.TASK_BAR, LayerOriginEnum.fromValue("TASKBAR"))

        // Shell values of shapes part from their ids from EQUIRECT_360 on.
        assertEquals(LayerShapeEnum.EQUIRECT_360, LayerShapeEnum.fromId(4))
        assertEquals(LayerShapeEnum.EQUIRECT_360, LayerShapeEnum.fromValue(12))
        assertNull(LayerShapeEnum.fromValue(4))
        // CURRENT has shell value -1 for shapes and for stereo modes. Stereo id 3 is CURRENT,
        // while stereo value 3 matches nothing.
        assertEquals(LayerShapeEnum.CURRENT, LayerShapeEnum.fromValue(-1))

        assertEquals(LayerStereoEnum.CURRENT, LayerStereoEnum.fromId(3))
        assertEquals(LayerStereoEnum.CURRENT, LayerStereoEnum.fromValue(-1))
        assertNull(LayerStereoEnum.fromValue(3))
    }

    @Test
    fun measureViewWrapsTheChosenSides() {
        val view = TextView(RuntimeEnvironment.getApplication()).apply {
            text = "wrapped"
            textSize = 20f
        }
        // UNSPECIFIED used as a whole spec means no limit, so wrapped is the text's natural size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val wrapped = Size(view.measuredWidth, view.measuredHeight)

        assertEquals(Size(640, 480), LayerResizeBehaviorEnum.NONE.measureView(view, 640, 480))
        assertEquals(Size(wrapped.width, 480), LayerResizeBehaviorEnum.WRAP_CONTENT_WIDTH.measureView(view, 640, 480))
        assertEquals(Size(640, wrapped.height), LayerResizeBehaviorEnum.WRAP_CONTENT_HEIGHT.measureView(view, 640, 480))
        assertEquals(wrapped, LayerResizeBehaviorEnum.WRAP_CONTENT_WIDTH_HEIGHT.measureView(view, 640, 480))
        // An empty View measured against 0 by 0 still comes back as 1 by 1.
        assertEquals(Size(1, 1), LayerResizeBehaviorEnum.WRAP_CONTENT_WIDTH_HEIGHT.measureView(View(view.context), 0, 0))
    }
}
