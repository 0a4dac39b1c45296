package ch.soil2.followappforandroid;

import static ch.soil2.followappforandroid.RoutesTest.assertMinutesAgo;
import static ch.soil2.followappforandroid.RoutesTest.field;
import static ch.soil2.followappforandroid.RoutesTest.menu;
import static ch.soil2.followappforandroid.RoutesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** TopLocationActivity (most visited places of a device) and TopLocationActivityItem (one place on the map). */
@RunWith(RobolectricTestRunner.class)
public class TopLocationsTest extends AppTestSupport {

    @Test
    public void listShowsTheMostVisitedPlacesOfAConnectedDevice() throws Exception {
        TopLocationActivity a = openList("dev-bob");
        assertEquals("dev-bob", text(a, R.id.txtName));
        assertEquals("Top locations\n4 places", text(a, R.id.txtgAdress));
        View first = row(a, 0); // 12 of bob's fixes, the last one 5 minutes ago
        assertEquals("8400 Winterthur", text(first, R.id.txtcity));
        assertEquals("Stadthausstrasse 4 (Switzerland)", text(first, R.id.txtadress));
        assertMinutesAgo(5, text(first, R.id.txtdatetime));
        View second = row(a, 1); // 7 fixes, on the way from and to Zürich
        assertEquals("8304 Wallisellen", text(second, R.id.txtcity));
        assertEquals("Zürcherstrasse 1 (Switzerland)", text(second, R.id.txtadress));
        assertMinutesAgo(1605, text(second, R.id.txtdatetime));
    }

    @Test
    public void deviceNotConnectedGetsNoPlaces() throws Exception {
        TopLocationActivity a = openList("dev-dave");
        assertEquals("Top locations\n0 places", text(a, R.id.txtgAdress));
        assertEquals(1, ((ListView) a.findViewById(R.id.list_holder)).getCount()); // the header row only
    }

    @Test
    public void tappedPlaceIsShownOnTheMap() throws Exception {
        TopLocationActivityItem m = openPlace();
        assertEquals("dev-bob", text(m, R.id.txtName));
        assertEquals("Stadthausstrasse 4\nWinterthur Switzerland", text(m, R.id.txtgAdress));
        LatLng place = new LatLng(47.4997, 8.7289); // where most of its fixes are
        List<Marker> markers = field(m.map, "markers");
        // There is exactly one marker, the place itself, and none for its single fixes.
        assertEquals(1, markers.size());
        assertEquals(place, markers.get(0).getPosition());
        assertEquals(place, m.map.getCameraPosition().target);
    }

    @Test
    public void placeMapKeepsMapTypeSharesClosesAndGoesBack() throws Exception {
        TopLocationActivityItem m = openPlace();
        menu(m, R.id.btn_maptype);
        // Item 1 of the map-type dialog must select the hybrid map.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, m.map.getMapType());

        menu(m, R.id.btn_share);
        // Share starts a chooser, and the send intent is wrapped in the chooser's EXTRA_INTENT.
        Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link carries the same coordinates as the marker in the test above.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("(dev-bob) in\n\nStadthausstrasse 4\nWinterthur Switzerland"
                + "\nhttp://maps.google.com/maps?z=12&t=m&q=loc:47.4997,8.7289"));

        menu(m, R.id.btn_close);
        assertTrue(m.isFinishing());

        // A new activity built from the same intent must come up hybrid, so the chosen map type
        // outlives the closed activity.
        TopLocationActivityItem again = Robolectric.buildActivity(TopLocationActivityItem.class, m.getIntent()).setup().get();
        // The map is set asynchronously, so reading it at once could see null.
        waitUntil(() -> again.map != null);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, again.map.getMapType());
        again.onBackPressed();
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(TopLocationActivity.class.getName(), back.getComponent().getClassName());
        // Back must reorder the existing list to the front rather than stack a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    // ---- helpers

    private TopLocationActivity openList(String device) throws Exception {
        TopLocationActivity a = Robolectric.buildActivity(TopLocationActivity.class,
                new Intent(context, TopLocationActivity.class).putExtra("androidId", device)).setup().get();
        // The header ends in "places" only once the count is shown, which these tests take as the
        // sign that the list is loaded.
        waitUntil(() -> text(a, R.id.txtgAdress).endsWith("places"));
        settle();
        return a;
    }

    /** Taps dev-bob's most visited place and opens the map it asks for. */
    private TopLocationActivityItem openPlace() throws Exception {
        TopLocationActivity a = openList("dev-bob");
        row(a, 0).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("dev-bob", intent.getStringExtra("androidId"));
        TopLocationActivityItem m = Robolectric.buildActivity(TopLocationActivityItem.class, intent).setup().get();
        waitUntil(() -> m.map != null && !m.progressDialog.isShowing()); // closed once the place is drawn
        return m;
    }

    private static View row(TopLocationActivity a, int place) {
        ListView list = a.findViewById(R.id.list_holder);
        // Header rows come first and getChildAt counts only visible children. With one header and
        // nothing scrolled, place 0 is child 1.
        return list.getChildAt(list.getHeaderViewsCount() + place - list.getFirstVisiblePosition());
    }
}
