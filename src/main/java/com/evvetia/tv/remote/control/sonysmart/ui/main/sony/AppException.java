package com.evvetia.tv.remote.control.sonysmart.ui.main.sony;

/** A TV that cannot be used as it describes itself. */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
