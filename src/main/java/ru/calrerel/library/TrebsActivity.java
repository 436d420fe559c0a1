/*
 * Activity that shows the activity_trebs layout, uses its toolbar as the action bar, and adds a
 * close menu action that finishes it. The same toolbar is exposed through ToolbarController so
 * other code can read it or drop its navigation icon.
 */
package ru.calrerel.library;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.calrerel.allinone.preaching.R;

public class TrebsActivity extends AppCompatActivity implements ToolbarController {
    /**
     * Assigned in onCreate; clearNavigationIcon and getToolbar return or touch null if called
     * before that.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trebs);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_trebs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The close item finishes the activity, but the superclass is still called and its result
        // returned, so the item is not reported as consumed here.
        if (id == R.id.action_close) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void clearNavigationIcon() {
        // Passing null removes the navigation icon entirely.
        toolbar.setNavigationIcon(null);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
