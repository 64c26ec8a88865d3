package com.stripe.loggingmodels

/** A trace of the application's work. */
class ApplicationTrace

/** The result of an [ApplicationTrace]. */
class ApplicationTraceResult
