/*
 * AppActivity is started under Robolectric with native graphics rendering and given time to settle
 * before the screen is read. findList and collectTexts walk the view tree depth first: the first
 * walk finds the shown list, and the second gathers each row's visible texts in tree order. The
 * whole window is drawn into an ARGB bitmap before it is written as PNG.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.AppHost;

/**
 * The start (README): the content server stand-in, then AppActivity as the launcher starts it on
 * a fresh install. Prints what the first screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppActivity activity = AppHost.launch().get();
        AppHost.idle(1000);
        System.out.println("Content server: " + AppHost.server().url());
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        // findList returns null when no RecyclerView is shown, and then no rows are printed.
        RecyclerView list = findList(activity.findViewById(R.id.app_content));
        if (list != null) {
            // getChildCount counts only the row views currently attached, so rows off screen are
            // not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts));
            }
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static RecyclerView findList(View view) {
        // Returns the first shown RecyclerView in child order. A hidden one is still a ViewGroup,
        // so its children are searched.
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A shown TextView with text adds its text and ends that branch. An empty or hidden
        // TextView adds nothing and is not descended into.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
