/*
 * Percent-encodes only the characters listed in chars and copies every other character unchanged.
 */
package unnamed

object UrlEncoder {
    
    fun encodeChars(value: String, chars: String = "%&= ") : String {
        
        val sb = StringBuilder(value.length)
        for (i in value.indices) {
            val c = value[i]
            if(chars.indexOf(c) >= 0) {
                // use %HEX
                sb.append('%')
                // Each character becomes two hex digits, so a space (32) gives 2 and 0, written as
                // %20.
                sb.append(hexDigit(c.code/16))
                sb.append(hexDigit(c.code%16))
            } else {
                sb.append(c)
            }
            
        }
        
        return sb.toString()
    }

    fun encode(value: String): String = UrlEncodeHelper.encode(value)

    private fun hexDigit(i: Int): Char 
        = if(i < 10) ('0'+i) else ('A' + i - 10)

}
