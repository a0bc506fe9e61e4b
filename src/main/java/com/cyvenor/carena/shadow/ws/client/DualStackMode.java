package com.cyvenor.carena.shadow.ws.client;

/**
 * Dual Stack Mode.
 */
public enum DualStackMode
{
    /**
     * IPv4 and IPv6
     */
    BOTH,

    /**
     * IPv4 only
     */
    IPV4_ONLY,

    /**
     * IPv6 only
     */
    IPV6_ONLY,
}
