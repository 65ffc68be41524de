package cz.fenvenia.proxy.impl;

/**
 * Vysledek pravidla, ktery urcuje, co se bude delat.
 *
 *
 */
public enum FirewallResult {
    /**
     * A rule yields exactly one of these three outcomes.
     */
    ALLOW, REJECT, DROP
}
