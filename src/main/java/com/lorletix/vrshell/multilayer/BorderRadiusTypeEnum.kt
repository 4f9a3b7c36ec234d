package com.lorletix.vrshell.multilayer

enum class BorderRadiusTypeEnum(val borderRadiusTypeId: Int, val shellValue: String) {
    All(0, "all"),

    Left(1, "left"),

    Right(2, "right"),

    Top(3, "top"),

    Bottom(4, "bottom");

    companion object {
        /**
         * Finds the [BorderRadiusTypeEnum] with the given ID.
         */
        fun fromId(id: Int): BorderRadiusTypeEnum? {
            // Returns null for any id outside 0..4.
            return values().firstOrNull() { it.borderRadiusTypeId == id }
        }

        /**
         * Finds the [BorderRadiusTypeEnum] whose [BorderRadiusTypeEnum.shellValue] is equal
         * to the [value] parameter, ignoring case.
         */
        fun fromValue(value: String): BorderRadiusTypeEnum? {
            // Returns null when no constant matches, for example on an empty string.
            return values().firstOrNull() {
                it.shellValue.equals(value, ignoreCase = true)
            }
        }
    }
}
