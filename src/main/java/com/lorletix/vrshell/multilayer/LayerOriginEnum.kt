/*
 * Maps layer origins to numeric ids and shell strings. Lookups work in both directions and return
 * null when nothing matches.
 */
package com.lorletix.vrshell.multilayer

enum class LayerOriginEnum(val layerOriginId: Int, val shellValue: String) {
    DEFAULT(0, "default"),
    PANEL_BACKGROUND(1, "panelBackground"),
    DEBUG(3, "debug"),
    VIRTUAL_OBJECT(4, "virtualObject"),
    MR_OBJECT(5, "mrObject"),
    TASK_BAR(6, "taskbar"),
    MODULAR_UI(7, "modularUi"),
    HEADS_UP_DISPLAY(8, "headsUpDisplay");

    companion object {
        /**
         * Id 2 is not assigned, so fromId(2) returns null.
         */
        fun fromId(id: Int): LayerOriginEnum? {
            return values().firstOrNull { id == it.layerOriginId }
        }

        /**
         * Case is ignored, so "TASKBAR" finds TASK_BAR, but "task_bar" finds nothing.
         */
        fun fromValue(value: String): LayerOriginEnum? {
            return values().firstOrNull { it.shellValue.equals(value, ignoreCase = true) }
        }
    }
}
