package com.ca.dao;

/**
 * One contact handed to CSClient.addContacts: the number, the display name, the contact type and
 * the app's own id for it (stored as "contact_id").
 */
public class CSContact {

    private String contact = "";
    private String name = "";
    private int contactType = 0;
    private String uniqueIdentifier = "";

    public CSContact(String contact, String name, int contactType, String uniqueIdentifier) {
        this.contact = contact;
        this.name = name;
        this.contactType = contactType;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    /** The contact's phone number. */
    public String getContact() {
        return contact;
    }

    public String getName() {
        return name;
    }

    public int getContactType() {
        return contactType;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }
}
