/*
 * Tests the activity that hosts the chat bot web page. Before each test, a small HTML file is
 * written to app storage, its file URI is put into the application's manifest metadata under the
 * fragment's URL key, and a listener that collects bot events is registered on the shared event
 * bus; it is removed after the test. The tests check that the fragment loads that URI with
 * JavaScript on, and that back with only the bot page emits one bot-closed event and finishes.
 * They also check that back over a stacked page pops it without an event, and that a throwing
 * listener still lets the next back close the activity.
 */
package com.britefen.ymchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat bot screen: its page from the manifest setting, and back closing it with a bot-closed event. */
@RunWith(RobolectricTestRunner.class)
public class YellowBotWebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<BotEvent> events = new ArrayList<>();
    /**
     * Appends every event the bus delivers; it returns Unit because the listener is a Kotlin
     * function type.
     */
    private final Function1<BotEvent, Unit> listener = e -> {
        events.add(e);
        return Unit.INSTANCE;
    };
    private String botPage;

    @Before
    public void pointTheSettingAtALocalPage() throws Exception {
        File page = new File(app.getFilesDir(), "bot/index.html");
        // The bot folder does not exist in a fresh files directory, and Files.write would throw
        // without this mkdirs.
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>Hi, I'm the coffee bot</body></html>".getBytes(StandardCharsets.UTF_8));
        botPage = Uri.fromFile(page).toString();
        // Edits the package info Robolectric keeps, so the activity built in each test finds this
        // URI as its manifest setting.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString(BotWebViewFragment.BOT_URL_KEY, botPage);
        ChatEventBus.getInstance().addListener(listener);
    }

    @After
    public void removeListener() {
        ChatEventBus.getInstance().removeListener(listener);
    }

    /**
     * Sends a down and an up event, as a real key press does.
     */
    private static void pressBack(YellowBotWebViewActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensWithTheBotPageFromTheSetting() {
        YellowBotWebViewActivity a = Robolectric.buildActivity(YellowBotWebViewActivity.class).setup().get();

        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof BotWebViewFragment);
        WebView web = (WebView) shown.getView();
        assertEquals(botPage, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void backWithOnlyTheBotEmitsBotClosedAndFinishes() {
        YellowBotWebViewActivity a = Robolectric.buildActivity(YellowBotWebViewActivity.class).setup().get();

        pressBack(a);

        assertEquals(List.of(new BotEvent("bot-closed", "", false)), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backOverAnotherPagePopsItAndAFailingListenerStillCloses() {
        YellowBotWebViewActivity a = Robolectric.buildActivity(YellowBotWebViewActivity.class).setup().get();
        // Shows a second bot fragment, then idles the looper so the pending fragment transaction
        // commits before back is pressed.
        a.showBotFragment();
        shadowOf(a.getMainLooper()).idle();

        pressBack(a);
        shadowOf(a.getMainLooper()).idle();
        // One entry left means the extra page was popped; back has not yet emitted an event or
        // finished the activity.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(events.isEmpty());
        assertFalse(a.isFinishing());

        Function1<BotEvent, Unit> failing = e -> {
            throw new IllegalStateException("listener failed");
        };
        // The collecting listener is re-added after the failing one. After back, the checks expect
        // the activity to finish anyway and the collector to have received nothing.
        ChatEventBus.getInstance().removeListener(listener);
        ChatEventBus.getInstance().addListener(failing);
        ChatEventBus.getInstance().addListener(listener);
        try {
            pressBack(a);
        } finally {
            ChatEventBus.getInstance().removeListener(failing);
        }
        assertTrue(a.isFinishing());
        assertTrue(events.isEmpty());
    }
}
