package com.sdk.loader

/** Method cache and class source of the hidden-string decoder; it holds no classes. */
object DynamicLoader {
    val methodCache = HashMap<Int, Any>()

    fun loadClass(id: Int, marker: Char, length: Int): Any? = null
}
