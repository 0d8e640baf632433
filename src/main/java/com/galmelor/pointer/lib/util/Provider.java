package com.galmelor.pointer.lib.util;

/**
 * A service the application provides on demand, by type.
 */
public interface Provider {

    enum ProviderType {
    }
}
