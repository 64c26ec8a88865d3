package com.stripe.stripeterminal.external.callable

/** Told when an operation ends. */
interface Callback
