package com.lorletix.vrshell.multilayer

// Enum representing layer shape
enum class LayerShapeEnum(val id: Int, val shellValue: Int) {
    HIDDEN(0, 0),
    FLAT(1, 1),
    LANDSCAPE_CYLINDER(2, 2),
    PORTRAIT_CYLINDER(3, 3),
    /**
     * From here shell values stop matching ids, so convert through fromId or fromValue instead of
     * reusing one as the other.
     */
    EQUIRECT_360(4, 12),
    EQUIRECT_180(5, 13),
    SCREEN(6, 14),
    /**
     * Shell value -1 makes fromValue(-1) return CURRENT.
     */
    CURRENT(7, -1),
    ;

    companion object {
        /** Get a value from our ID */
        fun fromId(id: Int): LayerShapeEnum? {
            for (se in values()) {
                if (se.id == id) {
                    return se
                }
            }
            return null
        }

        /** Get a value from the shell value */
        fun fromValue(value: Int): LayerShapeEnum? {
            for (se in values()) {
                if (se.shellValue == value) {
                    return se
                }
            }
            return null
        }
    }
}
