package dalnevo.twentyfourcoms.misc;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.R;
import replacement.server.ReplacementServer;

import static org.junit.Assert.fail;

/**
 * Opens the main screen's pages as a user does (a navigation tab, or an entry of its More page),
 * works its lists, and lets another user act on the server as their own app would.
 */
abstract class MiscTestBase extends AppTestBase {

    /** Waits until the background tasks the app started (the loads of its start, say) have ended. */
    static void settle() throws Exception {
        waitFor("the background tasks", () -> !backgroundWorkRunning());
        idle();
    }





    static TabLayout.Tab tab(MainActivity main, int titleResID) {
        TabLayout tabs = (TabLayout) navigation(main).getView().findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (String.valueOf(tabs.getTabAt(i).getText()).startsWith(main.getString(titleResID)))
                return tabs.getTabAt(i);
        fail("no tab " + main.getString(titleResID));
        return null;
    }

    /** Opens the organizer from More and its first current item. */
    OrganizerItemActivity openAgendaItem(MainActivity main) throws Exception {
        openMore(main, R.string.navigation_organizer);
        RecyclerView list = (RecyclerView) page(main).getView().findViewById(R.id.recyclerViewAgenda);
        waitFor("the agenda", () -> list.getAdapter().getItemCount() > 0);
        click(row(list, 0));
        return follow(main, OrganizerItemActivity.class);
    }

    /** The row at this position, laid out as the screen shows it. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Pulls the list down, as a user refreshes it. */
    static void swipeRefresh(View layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A request of another user's app to the server (the chat routes take the session as Authorization). */
    static JSONObject request(String path, String session, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ReplacementServer.HTTP_PORT + "/" + path).openConnection();
        if (session != null)
            connection.setRequestProperty("Authorization", session);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    static String session(String email, String password) throws Exception {
        return request("login", null, new JSONObject().put("email", email).put("password", password)).getString("sessionToken");
    }

    static JSONObject appUser(String session, String header, JSONObject data) throws Exception {
        return request("appuser", null, new JSONObject().put("header", header).put("sessionKey", session).put("data", data));
    }
}
