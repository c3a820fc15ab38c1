// STAND-IN, not the real decoder: the code hides its own strings from a reader behind ids, and
// they are not decoded here. Every name the code calls answers with the id's own digits as text,
// so a job whose result hangs on such a string stops there.
package n4

object StringDecoder {
    @JvmStatic
    fun decode(id: Long): String = id.toString()
}

object a_2 {
    @JvmStatic
    fun a(id: Long): String = StringDecoder.decode(id)
}

object StringDecryptor {
    @JvmStatic
    fun decrypt(id: Long): String = StringDecoder.decode(id)
}
