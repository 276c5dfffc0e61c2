/*
 * Builds the launcher activity against the test backend, waits a second, then prints its title and
 * the backend URL, the tree of visible views and the options menu titles; it asserts nothing.
 */
package kr.pelvara.common;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (the application, then the launcher activity) against the backend
 * stand-in, and prints what the first screen shows. Run with -Dtest=RunApp.
 */
public class RunApp extends AppTestBase {

    @Test
    public void run() {
        ChattingActivity activity = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        idle(1000);
        System.out.println("== " + activity.getTitle() + " (backend " + backend.url() + ")");
        print(activity.getWindow().getDecorView(), "");
        ShadowActivity shadow = shadowOf(activity);
        Menu menu = shadow.getOptionsMenu();
        // The options menu is null when the activity has created none, and then no menu lines are
        // printed.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Walks the view tree depth first, indenting two spaces per level. An invisible view is
     * skipped along with its whole subtree, and a view is printed only when it has a resource name
     * or text.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            if (view.getId() != View.NO_ID) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException ignored) {
            // a generated id has no name
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
