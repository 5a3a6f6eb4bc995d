package unnamed

/** Which part of a shortened text stays: its start (LEFT), both ends (CENTER) or its end (RIGHT). */
enum class AbbreviationAlignment { LEFT, CENTER, RIGHT }
