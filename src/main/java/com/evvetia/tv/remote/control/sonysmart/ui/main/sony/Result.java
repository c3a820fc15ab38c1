package com.evvetia.tv.remote.control.sonysmart.ui.main.sony;

/** One entry of a TV system reply, such as {"function":"WOL","value":"AA:BB:..."}. */
public class Result {

    private final String function;
    private final String value;

    public Result(String function, String value) {
        this.function = function;
        this.value = value;
    }

    public String getFunction() {
        return function;
    }

    public String getValue() {
        return value;
    }
}
