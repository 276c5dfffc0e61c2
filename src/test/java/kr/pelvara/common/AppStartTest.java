/*
 * Smoke test that the application class and main context are set up and that the chatting screen
 * comes up with its message list, text input, visible send button and attach panel.
 */
package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.core.AppContext;
import kr.pelvara.common.common.RanchatApplication;

public class AppStartTest extends AppTestBase {

    @Test
    public void applicationAndLauncherStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RanchatApplication);
        assertNotNull(AppContext.getMainContext());

        // `setup()` takes the screen through create, start and resume.
        ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class).setup();
        ChattingActivity activity = controller.get();
        // Idling gives the screen's startup work time to settle on the main looper.
        idle(300);

        assertNotNull(activity.findViewById(R.id.messages));
        assertNotNull(activity.findViewById(R.id.editTextMessage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendButton).getVisibility());
        assertNotNull(activity.findViewById(R.id.attachView));
        // The screen is torn down here because nothing else tracks it.
        controller.pause().stop().destroy();
    }
}
