package com.zalvafen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * A list of strings, or a table of settings, kept under a name in a record store of its own.
 */
public final class SettingsStore {

    /** The name of the record store */
    private String name;

    /**
     * CTOR
     * 
     * @param name The name of the record store
     */
    public SettingsStore(final String name) {
        this.name = name;
    }

    /**
     * Read the saved list
     * 
     * @return The saved strings in their order, or null if nothing is stored
     */
    public String[] readList() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            String[] result = new String[in.readInt()];
            for (int i=0; i<result.length; i++) {
                result[i] = in.readUTF();
            }
            return result;
        } catch (Exception e) {
            // Nothing stored, or nothing readable
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Replace the saved list
     * 
     * @param items The strings to save
     */
    public void saveList(final String[] items) {
        RecordStore store = null;
        try {
            // The whole list is written into one record, so a failure leaves the old one in place.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(items.length);
            for (int i=0; i<items.length; i++) {
                out.writeUTF(items[i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // The store stays as it was
        } finally {
            close(store);
        }
    }

    /**
     * Load the saved settings
     * 
     * @return The saved key and value pairs, empty if nothing is stored
     */
    public Hashtable load() {
        Hashtable result = new Hashtable();
        // Settings are stored as a list of keys, each followed by its value.
        String[] pairs = readList();
        if (pairs != null) {
            for (int i=0; i+1<pairs.length; i+=2) {
                result.put(pairs[i], pairs[i+1]);
            }
        }
        return result;
    }

    /**
     * Replace the saved settings
     * 
     * @param settings The key and value pairs to save
     */
    public void saveProperties(final Hashtable settings) {
        String[] pairs = new String[settings.size() * 2];
        int i = 0;
        for (Enumeration keys = settings.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            pairs[i++] = "" + key;
            pairs[i++] = "" + settings.get(key);
        }
        saveList(pairs);
    }

    /**
     * @return The names of all stores of this MIDlet, or null if there are none
     */
    public static String[] listNames() {
        return RecordStore.listRecordStores();
    }

    /**
     * Delete a store
     * 
     * @param name The name of the store
     */
    public static void delete(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // Nothing to delete
        }
    }

    /**
     * Close a store, if it was opened
     * 
     * @param store The store, or null
     */
    private static void close(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // Already closed
            }
        }
    }

}
