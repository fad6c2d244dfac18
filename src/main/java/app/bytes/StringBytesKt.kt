package app.bytes

/**
 * Creates byte array from the given array of strings.
 **/
@JvmName("allToByteArray")
inline fun toByteArray(strings: Array<String>): ByteArray {
    // One byte per char; each char keeps only its low 8 bits.
    val arr = ByteArray(strings.sumOf { it.length })
    var j = 0

    strings.forEach { str ->
        for (i in 0 until str.length) {
            arr[j++] = str[i].code.toByte()
        }
    }

    return arr
}
