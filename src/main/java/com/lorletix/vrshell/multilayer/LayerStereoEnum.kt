package com.lorletix.vrshell.multilayer

// Enum representing stereo type
enum class LayerStereoEnum(val id: Int, val shellValue: Int) {
    MONO(0, 0),
    LEFT_RIGHT(1, 1),
    TOP_BOTTOM(2, 2),
    /**
     * CURRENT's shell value is -1, so fromValue(-1) returns it; an unmatched id or value gives
     * null.
     */
    CURRENT(3, -1),
    ;

    companion object {
        /** Get a value from our ID */
        fun fromId(id: Int): LayerStereoEnum? {
            for (se in values()) {
                if (se.id == id) {
                    return se
                }
            }
            return null
        }

        /** Get a value from the shell value */
        fun fromValue(value: Int): LayerStereoEnum? {
            for (se in values()) {
                if (se.shellValue == value) {
                    return se
                }
            }
            return null
        }
    }
}
