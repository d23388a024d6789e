/*
 * Stores an IP address as its plain string and converts it to and from IpAddress without changing
 * the text.
 */
package com.elnezo.cuebiqsdk.models.rawmodels

import com.elnezo.cuebiqsdk.models.collection.IpAddress

data class IpAddressRawV1 (
        val ip: String
) {

    fun toModel() : IpAddress =
        IpAddress.unsafeConstructor(ip)

    companion object {
        fun fromModel(ipAddress: IpAddress) : IpAddressRawV1 =
            IpAddressRawV1(ipAddress.ip)
    }
}
