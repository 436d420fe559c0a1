/*
 * Checks FontRegistry lookups by number: id 3 gives a path under fonts/, id 1 gives the name Open
 * Sans, and the unknown id 4 gives null.
 */
package ru.calrerel.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontRegistryTest {

    @Test
    public void findsFontsByIdUnderTheAssetFolder() {
        FontRegistry registry = new FontRegistry();
        assertEquals("fonts/Tinos_Regular.ttf", registry.findFontById(3).getPath());
        assertEquals("Open Sans", registry.findFontById(1).getName());
        assertNull(registry.findFontById(4));
    }
}
