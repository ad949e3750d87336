package it.upmap.upmap.model;

/**
 * One choice of a profile setting. name is the name of the string resource shown for it; value is
 * "1" when the choice is selected and "0" when it is not.
 */
public class ProfileSettingItemValue {

    public String name;
    public String value;

    public ProfileSettingItemValue() {
    }

    public ProfileSettingItemValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
