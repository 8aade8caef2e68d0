package com.pribetix.emergency.service

/** The service's ports, names and addresses: the one ServiceConfig in service.network. */
typealias ServiceConfig = com.pribetix.emergency.service.network.ServiceConfig
