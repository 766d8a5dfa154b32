/*
 * Lazily creates one shared LocalConnector and hands it out; the class holds no other state or
 * operations.
 */
package com.jaltalio.timingrufus.connector;

public class LocalConnector {

    private static LocalConnector instance = null;


    public static LocalConnector getInstance() {
        // The first call creates the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new LocalConnector();
        }
        return instance;
    }

}
