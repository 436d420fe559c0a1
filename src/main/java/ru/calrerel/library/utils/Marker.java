/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package ru.calrerel.library.utils;

public interface Marker {
}
