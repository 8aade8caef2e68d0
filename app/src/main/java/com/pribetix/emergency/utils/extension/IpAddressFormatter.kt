package com.pribetix.emergency.utils.extension

/** The same int-to-dotted-IPv4 helper under the name CommunicationService imports here. */
typealias IpAddressFormatter = com.pribetix.emergency.utils.device.IpFormatter
