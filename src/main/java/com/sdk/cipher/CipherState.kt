package com.sdk.cipher

/** Position and last character of the hidden-string decoder. */
class CipherState {
    var index = 0
    var value = '\u0000'
}
