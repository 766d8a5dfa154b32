/*
 * Declares a subtype of TimeEvent that adds no fields or behavior of its own.
 */
package com.jaltalio.timingrufus.model;

public class QuickTimeEvent extends TimeEvent {

}
