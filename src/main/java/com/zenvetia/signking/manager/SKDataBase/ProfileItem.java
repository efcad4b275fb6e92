package com.zenvetia.signking.manager.SKDataBase;

/**
 * One saved profile: a title and the text it sends. Rows are compared by identity.
 */
public class ProfileItem {
    public int id;
    public String title;
    public String value;

    public ProfileItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public ProfileItem(int id, String title, String value) {
        this(title, value);
        this.id = id;
    }
}
