// Stand-in for PAX's device access layer (com.pax.dal), a device that can't be had.
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();
}
