package unnamed;

/** Lower or upper case. */
public enum LetterCase { lower, upper }
