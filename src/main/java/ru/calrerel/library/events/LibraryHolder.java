/*
 * Exposes a Library field through a getter; the class itself never assigns it.
 */
package ru.calrerel.library.events;

import ru.brarevel.library.database.Library;

public class LibraryHolder {

    private Library library;

    public Library getLibrary() {
        return library;
    }
}
