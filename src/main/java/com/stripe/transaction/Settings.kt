package com.stripe.transaction

/** The terminal's stored settings. */
class Settings
