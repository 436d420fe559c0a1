/*
 * Lets a caller reach the hosting screen's toolbar or remove its navigation icon.
 */
package ru.calrerel.library;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarController {

    void clearNavigationIcon();

    Toolbar getToolbar();
}
