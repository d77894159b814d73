/*
 * Holds one list row as fixed values set once in the constructor: an id, an int picture code,
 * name, status text, two flags and two counters. The adapter reads them through the getters, and
 * callers that need a change build a new row.
 */
package com.braralio.din.biofight;

/**
 * One row of the contact, chat, game and menu lists drawn by MessageAdapterContacts.
 */
public class ContactsMessage {
    private String id;
    private int foto;
    private String name;
    private String status;
    /**
     * Game sets this for my-move and finished-victory rows to show an icon, so it does not only
     * mean presence.
     */
    private boolean online;
    private boolean newMessage;
    private int countMessage;
    private int medalCount;

    public ContactsMessage(String id, int foto, String name, String status, boolean online, boolean newMessage, int countMessage) {
        // Rows without medals, such as friend, chat and menu rows, get medalCount 0.
        this(id, foto, name, status, online, newMessage, countMessage, 0);
    }

    public ContactsMessage(String id, int foto, String name, String status, boolean online, boolean newMessage, int countMessage, int medalCount) {
        this.id = id;
        this.foto = foto;
        this.name = name;
        this.status = status;
        this.online = online;
        this.newMessage = newMessage;
        this.countMessage = countMessage;
        this.medalCount = medalCount;
    }

    public String getId() {
        return id;
    }

    public int getFoto() {
        return foto;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean newMessage() {
        return newMessage;
    }

    public int countMessage() {
        return countMessage;
    }

    public int getMedalCount() {
        return medalCount;
    }
}
