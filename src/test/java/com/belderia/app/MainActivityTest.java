/*
 * Drives MainActivity under Robolectric against the test server: the home greeting, the campaign
 * grid and list, taps that open a campaign, and how token, server and network failures are shown.
 * SEEDED holds the "title: slot" text each card should show, so campaigns() can compare the
 * adapter size and the laid-out cards in one step. Tests that change the network or the stored
 * token build MainActivity directly instead of through openMain.
 */
package com.belderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderia.helper.SQLiteHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    /**
     * Card text depends on both slot and status. Coffee House has 0 slots and shows "No slot
     * available". Summer Sale has 3 slots but is closed, so it shows "Campaign Closed" instead of
     * a count.
     */
    private static final List<String> SEEDED = List.of(
            "Fresh Juice: 5 slots", "Coffee House: No slot available", "Summer Sale: Campaign Closed");

    /**
     * Reads only the child views the RecyclerView has laid out, not the adapter's data, so it
     * checks what is actually on screen.
     */
    private static List<String> cards(RecyclerView recycler) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View card = recycler.getChildAt(i);
            cards.add(((TextView) card.findViewById(R.id.title)).getText() + ": " + ((TextView) card.findViewById(R.id.slot)).getText());
        }
        return cards;
    }

    /** Waits for the shown fragment's list to fill, then checks the cards. */
    private RecyclerView campaigns(MainActivity main) throws InterruptedException {
        // The list is filled from a server answer that arrives later, so this polls until the
        // recycler exists and has at least one child.
        waitFor(() -> {
            RecyclerView r = (RecyclerView) main.findViewById(R.id.campaign_recycler);
            return r != null && r.getChildCount() > 0;
        });
        RecyclerView recycler = (RecyclerView) main.findViewById(R.id.campaign_recycler);
        // The adapter count is checked as well as the cards, so a list filled twice (six items)
        // fails here even if the layout shows fewer children.
        assertEquals(SEEDED.size(), recycler.getAdapter().getItemCount());
        assertEquals(SEEDED, cards(recycler));
        return recycler;
    }

    private void assertTapOpensCampaign(RecyclerView recycler, int position) {
        recycler.getChildAt(position).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CampaignDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Campaign ids start at 1 and adapter positions at 0, so tapping position 1 must send
        // campaignId 2. This holds only while the server lists campaigns in id order.
        assertEquals(position + 1, intent.getIntExtra("campaignId", -1));
    }

    @Test
    public void homeGreetsTheDriverAndShowsTheCampaignsInAGrid() throws Exception {
        MainActivity main = openMain();
        TextView welcome = (TextView) main.findViewById(R.id.welcome_text);
        assertEquals("Hello Ali Hassan, " + main.getString(R.string.welcome_text), welcome.getText().toString());

        RecyclerView recycler = campaigns(main);
        // A span count of 2 is what makes the home list a grid.
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        ImageView image = (ImageView) recycler.getChildAt(0).findViewById(R.id.info_image);
        // The picture loads separately from the campaign's image path, so the test waits for its
        // drawable.
        waitFor(() -> image.getDrawable() != null);
        assertTapOpensCampaign(recycler, 1);
    }

    @Test
    public void menuShowsTheCampaignListAndATapOpensTheCampaign() throws Exception {
        MainActivity main = openMain();
        pick(main, R.id.action_campaigns, CampaignMaterialFragment.class);

        RecyclerView recycler = campaigns(main);
        // With the network up and the list loaded, the error text stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.errMsg).getVisibility());
        assertTapOpensCampaign(recycler, 2);
    }

    /** The shown fragment's view is made anew on the same fragment, as when it comes back from the back stack. */
    private static void recreateView(MainActivity main) {
        FragmentManager fm = main.getFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.content_frame);
        // commitNow runs each step at once. Detach destroys the view and attach builds it again on
        // the same fragment instance, whose fields survive. Anything appended to a kept list on
        // each view creation would then show every campaign twice.
        fm.beginTransaction().detach(shown).commitNow();
        fm.beginTransaction().attach(shown).commitNow();
    }

    @Test
    public void aRecreatedViewListsEachCampaignOnce() throws Exception {
        MainActivity main = openMain();
        campaigns(main);
        recreateView(main);
        campaigns(main);

        pick(main, R.id.action_campaigns, CampaignMaterialFragment.class);
        campaigns(main);
        recreateView(main);
        campaigns(main);
    }

    @Test
    public void aTokenTheServerDoesNotKnowShowsItsError() throws Exception {
        SQLiteHandler db = new SQLiteHandler(app);
        // This token was never issued by the server, so its list request is answered with "Invalid
        // token.".
        db.addUser("1", "Ali Hassan", "stale-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> toast() != null);
        assertEquals("Invalid token.", toast());

        // Screens left before their answer arrives still report it.
        ShadowToast.reset();
        pickAtOnce(main, R.id.action_home);
        pickAtOnce(main, R.id.action_campaigns);
        pickAtOnce(main, R.id.action_change_password);
        // Waiting on an exact count, not on any toast, makes the test fail if a screen left early
        // shows nothing.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid token.", toast());
    }

    @Test
    public void aServerThatCannotBeReachedIsReported() throws Exception {
        signIn(StubServer.EMAIL, StubServer.PASSWORD);
        // The stored token is still valid, so the failure comes from the connection, not the
        // token. Only the appearance of some toast is checked.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> toast() != null);
    }

    @Test
    public void noNetworkShowsTheErrorText() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow ConnectivityManager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.errMsg).getVisibility());

        pick(main, R.id.action_campaigns, CampaignMaterialFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.errMsg).getVisibility());
        // The list screen still builds its recycler when offline, only empty.
        assertNotNull(main.findViewById(R.id.campaign_recycler));
    }
}
