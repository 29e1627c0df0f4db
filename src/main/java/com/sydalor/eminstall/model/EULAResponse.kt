package com.sydalor.eminstall.model

import com.google.gson.annotations.SerializedName

/**
 * The license agreements the user has not accepted yet.
 */
class EULAResponse(@SerializedName("data") var dataArray: Array<Data>? = null) {
    class Data(val name: String?, val uri: String?)
}
