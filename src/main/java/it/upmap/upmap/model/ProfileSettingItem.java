package it.upmap.upmap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One profile setting with its choices. name, description and label are names of string
 * resources; exactly one of the choices has the value "1".
 */
public class ProfileSettingItem {

    public String name;
    public String description;
    public String label;
    public List<ProfileSettingItemValue> items = new ArrayList<>();

    public ProfileSettingItem() {
    }

    public ProfileSettingItem(String name, String description, String label) {
        this.name = name;
        this.description = description;
        this.label = label;
    }

    /**
     * Sets the same value on every choice, e.g. "0" to clear the selection before picking one.
     */
    public void setAllValueAt(String value) {
        for (ProfileSettingItemValue item : items) {
            item.value = value;
        }
    }
}
