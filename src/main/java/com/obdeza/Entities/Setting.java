package com.obdeza.Entities;

/**
 * A key and value pair of the settings table.
 */
public class Setting {
    /**
     * Public and mutable. Either field holds whatever was passed, null included.
     */
    public String key;
    public String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
