/*
 * Starts the game under Robolectric, the Android host, and plays the native engine and the player
 * from the commands file named by -Dengine.commands, one a line (README.md lists them). After
 * every line it lets posted work run, and the Play Store stand-in answers a purchase screen that
 * the app started.
 */
package com.calnolin.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.PlayStore;
import com.calnolin.bestbetvideopoker.BestBetVideoPoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final String[] PACKAGES = {"com.calnolin.platform.sidemenu",
            "com.calnolin.bestbetvideopoker", "com.bradaza.cywjavalib"};

    Activity activity;
    PlayStore store;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        store = PlayStore.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BestBetVideoPoker.class).setup().get();
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("engine.commands")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("tap")) {
                tap(rest.split(" "));
            } else if (words[0].equals("wait")) {
                pass(Long.parseLong(rest));
            } else if (words[0].equals("screen")) {
                screen(activity.findViewById(android.R.id.content), "");
            } else if (words[0].equals("put")) {
                put(rest.split(" ", 2));
            } else if (words[0].equals("page")) {
                page(rest.split(" ", 2));
            } else if (words[0].equals("navigate")) {
                navigate(rest);
            } else {
                call(words[0], rest);
            }
            settle();
        }
    }

    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (store.answerPurchaseScreen(activity))
            shadowOf(Looper.getMainLooper()).idle();
    }

    // Time passes on the main looper and, for the work of other threads, on the clock
    void pass(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    // Class.Method arguments: a public static method of the project's, its result printed
    void call(String target, String rest) throws Exception {
        String[] names = target.split("\\.");
        Class<?> type = null;
        for (String pkg : PACKAGES) {
            try {
                type = Class.forName(pkg + "." + names[0]);
                break;
            } catch (ClassNotFoundException e) {
            }
        }
        if (type == null)
            throw new ClassNotFoundException(names[0]);
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            String[] args = rest.isEmpty() ? new String[0] : rest.split(" ", params.length);
            if (!method.getName().equals(names[1]) || !Modifier.isStatic(method.getModifiers())
                    || args.length != params.length)
                continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = convert(args[i], params[i]);
            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class)
                System.out.println(result);
            return;
        }
        throw new NoSuchMethodException(target + " with arguments '" + rest + "'");
    }

    static Object convert(String arg, Class<?> type) {
        if (type == int.class)
            return Integer.parseInt(arg);
        if (type == long.class)
            return Long.parseLong(arg);
        if (type == float.class)
            return Float.parseFloat(arg);
        if (type == boolean.class)
            return Boolean.parseBoolean(arg);
        if (type == String[].class)
            return arg.split(",");
        return arg;
    }

    // tap <id-name> [n]: touches the n-th shown view with that id; as on a device, a view that
    // is disabled or not clickable takes no click
    void tap(String[] args) {
        int id = activity.getResources().getIdentifier(args[0], "id", activity.getPackageName());
        List<View> found = new ArrayList<View>();
        shown(activity.findViewById(android.R.id.content), id, found);
        int n = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        if (found.size() < n)
            System.out.println("no shown view " + args[0] + " " + n);
        else if (!found.get(n - 1).isEnabled() || !found.get(n - 1).isClickable())
            System.out.println(args[0] + " " + n + " is not clickable");
        else
            found.get(n - 1).performClick();
    }

    static void shown(View view, int id, List<View> found) {
        if (!view.isShown())
            return;
        if (view.getId() == id)
            found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    <T extends View> T shownView(Class<T> type) {
        List<View> all = new ArrayList<View>();
        shown(activity.findViewById(android.R.id.content), View.NO_ID, all);
        for (View view : all) {
            if (type.isInstance(view))
                return type.cast(view);
        }
        throw new IllegalStateException("no shown " + type.getSimpleName());
    }

    void screen(View view, String indent) {
        if (!view.isShown())
            return;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        String id = view.getId() == View.NO_ID ? "-" : activity.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // The host does not measure a WebView: its size is the one it was laid out for
        if (view instanceof WebView)
            text = " " + shadowOf((WebView) view).getLastLoadedUrl() + " layout "
                    + view.getLayoutParams().width + "x" + view.getLayoutParams().height;
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text + " x="
                + at[0] + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                screen(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    // put <path> <text>: the engine has downloaded a file into the app's files dir
    void put(String[] args) throws Exception {
        File file = new File(activity.getFilesDir(), args[0]);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), args[1].getBytes(StandardCharsets.UTF_8));
    }

    // page <name>.<method> <text>: the page's script calls an interface of the shown XWalkView
    void page(String[] args) throws Exception {
        String[] names = args[0].split("\\.");
        Object target = shownView(XWalkView.class).getJavascriptInterface(names[0]);
        Method method = target.getClass().getMethod(names[1], String.class);
        if (!method.isAnnotationPresent(JavascriptInterface.class))
            throw new NoSuchMethodException(args[0] + " is not open to the page");
        method.setAccessible(true);
        method.invoke(target, args[1]);
    }

    // navigate <url>: the shown WebView asks its client whether the page may go there
    void navigate(String url) {
        WebView view = shownView(WebView.class);
        boolean blocked = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        System.out.println("navigate " + url + (blocked ? ": blocked" : ": let through"));
    }
}
