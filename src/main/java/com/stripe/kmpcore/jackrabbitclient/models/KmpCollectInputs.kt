package com.stripe.kmpcore.jackrabbitclient.models

/** The inputs to collect from the customer. */
class KmpCollectInputsParameters

/** The inputs that the customer gave. */
class KmpCollectInputsResult
