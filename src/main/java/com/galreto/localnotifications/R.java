package com.galreto.localnotifications;

/**
 * An empty placeholder R class.
 */
public final class R
{
    private R() {}
}
