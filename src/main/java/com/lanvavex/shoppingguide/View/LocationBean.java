/*
 * Both fields are set only in the constructor and read through getters; toString returns the name
 * alone, so displayed text never carries the ID.
 */
package com.lanvavex.shoppingguide.View;

/**
 * 省、市、区选择器的一项（assets/json/location.json 的名称和 ID）。选择器（OptionsPickerView）显示 toString()，即名称。
 */
public class LocationBean {
    private String name;
    private String id;

    public LocationBean(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
