/*
 * Tests WebViewActivity, the in-app browser for the site. The tests cover which loads carry the
 * access-key header, how the title and back button follow the page shown, and the commands pages
 * send as loaded resource URLs (open_outside, share, auth). They also cover the share item with
 * its link-or-GPX dialog, the GPX export through the document picker, and the location prompt.
 * Each test opens the activity with open(), then calls the WebViewClient and WebChromeClient
 * itself, using WebRig.show for a finished page load. Only the GPX tests start the servers, with
 * Stubs.startAll, and tearDown calls Host.stopAll after every test.
 */
package com.lanrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import launcher.Host;
import stubs.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebRig.Engine.class)
public class WebViewTest {
    private static final String SITE = "https://www.marlin.example";
    /**
     * This URL carries both key and secret; shared links are expected to keep only secret.
     */
    private static final String TRACKING = SITE + "/en/tracking-live/101/T1?key=K1&secret=S1";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity act;
    private WebView web;
    private ShadowWebView engine;
    private WebViewClient client;

    /**
     * KEY1 is stored before the activity is built, so the very first load already sends it.
     */
    private void open(String url) {
        Host.step(0);
        app.getSharedPreferences("pref", 0).edit().putString("clavekey", "KEY1").apply();
        act = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", url)
                .putExtra("ParentClassSource", MainActivity.class.getName())).setup().get();
        web = act.findViewById(R.id.web_view);
        engine = shadowOf(web);
        client = engine.getWebViewClient();
        Host.step(0);
    }

    private ShadowActivity shadow() {
        return shadowOf(act);
    }

    /**
     * Takes the next started activity, which must be a chooser, and returns the text of the intent
     * inside it. If nothing was started, getAction fails with a NullPointerException.
     */
    private String sharedText() {
        Intent chooser = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Menu item 1 opens the dialog on tracking pages. In these tests the positive button shares
     * the link and the negative one the GPX.
     */
    private void share(int button) {
        shadow().getOptionsMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Host.step(0);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    @Test
    public void sitePagesCarryTheKeyTakeThePageTitleAndBackClosesOnRootPages() {
        open(SITE + "/races");
        assertEquals("KEY1", engine.getLastAdditionalHttpHeaders().get("access-key"));
        client.shouldOverrideUrlLoading(web, WebRig.request(SITE + "/races/101"));
        assertEquals(SITE + "/races/101", engine.getLastLoadedUrl());
        assertEquals("KEY1", engine.getLastAdditionalHttpHeaders().get("access-key"));
        // A page on another host is loaded without the extra headers, so the key is not sent
        // there.
        client.shouldOverrideUrlLoading(web, WebRig.request("https://www.example.org/rules"));
        assertNull(engine.getLastAdditionalHttpHeaders());
        WebRig.show(web, SITE + "/races", "Regatas", null, false);
        // The dashboard is shown as a root page, so back finishes the activity instead of going
        // back.
        WebRig.show(web, SITE + "/dashboard", "Panel", null, true);
        assertEquals("Panel", act.getTitle().toString());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void pageCommandsOpenOutsideShareWithoutKeyAndStoreTheKey() throws Exception {
        open(SITE + "/races");
        // open_outside hands the whole resource URL to another app with ACTION_VIEW.
        client.onLoadResource(web, SITE + "/out?method=open_outside&to=maps");
        Intent outside = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(SITE + "/out?method=open_outside&to=maps", outside.getDataString());
        // Values are decoded once: a '+' or '%' in them stays as sent
        client.onLoadResource(web, SITE + "/x?method=share&content=" + URLEncoder.encode(SITE + "/races/101?key=K1&secret=S+1%", "UTF-8"));
        assertEquals(SITE + "/races/101?secret=S+1%", sharedText());
        // An auth command without a key keeps the stored key and the screen
        app.getSharedPreferences("pref", 0).edit().putString("clavekey", "MK-5521").commit();
        client.onLoadResource(web, SITE + "/login/done?method=auth");
        assertEquals("MK-5521", app.getSharedPreferences("pref", 0).getString("clavekey", null));
        assertFalse(act.isFinishing());
        // "NEW+9" travels as NEW%2B9 and is decoded once back to NEW+9. Storing the key also
        // finishes the activity.
        client.onLoadResource(web, SITE + "/x?method=auth&key=" + URLEncoder.encode("NEW+9", "UTF-8"));
        assertEquals("NEW+9", app.getSharedPreferences("pref", 0).getString("clavekey", null));
        assertTrue(act.isFinishing());
    }

    @Test
    public void shareableMetaShowsShareItemAndTrackingPagesOfferLinkOrGpx() {
        open(SITE + "/races");
        // A page with shareable meta shows item 1. Off tracking pages the item shares the link at
        // once, without a dialog.
        WebRig.show(web, SITE + "/races/101", "Regata 101", SITE + "/races/101?key=K1&secret=S1", false);
        assertTrue(shadow().getOptionsMenu().findItem(1).isVisible());
        shadow().getOptionsMenu().performIdentifierAction(1, 0);
        assertEquals(SITE + "/races/101?secret=S1", sharedText());
        WebRig.show(web, TRACKING, "Live 101", TRACKING, false);
        share(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SITE + "/en/tracking-live/101/T1?secret=S1", sharedText());
    }

    @Test
    public void gpxOfTheRaceIsFetchedSavedAndOpened() throws Exception {
        Stubs.startAll(new File("target/stubs.jks"));
        // One fix for T1 gives the GPX a single track point. Its space-separated utc must come out
        // in ISO form, with T and a trailing Z.
        WebRig.positions("T1", "[{\"lat\":\"43.361234\",\"lon\":\"-8.402345\",\"utc\":\"2025-06-01 12:00:00\"}]");
        open(SITE + "/races");
        WebRig.show(web, TRACKING, "Live 101", TRACKING, false);
        share(DialogInterface.BUTTON_NEGATIVE);
        // Waits at most 250 × 20 ms = 5 s for the picker request.
        for (int i = 0; i < 250 && shadow().peekNextStartedActivityForResult() == null; i++) Host.run(20);
        ShadowActivity.IntentForResult create = shadow().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(11, create.requestCode);
        assertEquals("T1.gpx", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File doc = File.createTempFile("route", ".gpx");
        doc.deleteOnExit();
        shadow().getNextStartedActivity(); // the same picker intent, as a plain start
        // Answering the picker with a file URI makes the activity write the GPX there and then
        // open the file with ACTION_VIEW.
        shadow().receiveResult(create.intent, WebViewActivity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        String gpx = new String(Files.readAllBytes(doc.toPath()), "UTF-8");
        assertTrue(gpx, gpx.contains("<trkpt lat=\"43.361234\" lon=\"-8.402345\"><time>2025-06-01T12:00:00Z</time></trkpt>"));
        Intent view = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(doc), view.getData());
    }

    @Test
    public void failedGpxFetchShowsErrorGpx() {
        Stubs.startAll(new File("target/stubs.jks"));
        open(SITE + "/races");
        // No key on the race server has race 999, so the GPX fetch fails and no picker is started.
        WebRig.show(web, SITE + "/en/tracking-live/999/T9", "Live 999", null, false);
        share(DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) Host.run(20);
        assertEquals(act.getString(R.string.errorGpx), ShadowToast.getTextOfLatestToast());
        assertNull(shadow().getNextStartedActivityForResult());
    }

    @Test
    public void locationPromptAsksPermissionAndAnswersThePage() {
        open(SITE + "/races");
        List<String> answers = new ArrayList<>();
        // Without the permission, the prompt requests it and the page gets no answer until the
        // result comes back.
        engine.getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        ShadowActivity.PermissionsRequest asked = shadow().getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertTrue(answers.isEmpty());
        // The grant answers the page with allow true and retain false.
        act.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[" + SITE + " true false]", answers.toString());
    }

    // Rules under the screen's commands: back within a non-root page, a page without shareable meta, commands only from site pages,
    // a location already granted.
    @Test
    public void nonRootBackGoesBackUnshareablePagesHideShareAndOnlySitePagesCommand() {
        open("https://www.example.org/start");
        assertNull(engine.getLastAdditionalHttpHeaders().get("access-key"));
        // The resource URL is on the site but the page shown is not, so the auth command is
        // ignored and KEY1 stays.
        client.onLoadResource(web, SITE + "/x?method=auth&key=EVIL");
        assertEquals("KEY1", app.getSharedPreferences("pref", 0).getString("clavekey", null));
        WebRig.show(web, SITE + "/races", "Regatas", SITE + "/races", false);
        WebRig.show(web, SITE + "/races/101", "Regata 101", null, false);
        assertFalse(shadow().getOptionsMenu().findItem(1).isVisible());
        // The page is not root, so back returns to the previous page instead of finishing.
        act.onBackPressed();
        assertFalse(act.isFinishing());
        assertEquals(SITE + "/races", web.getUrl());
        // With the permission already granted, the page is answered at once and nothing is
        // requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Boolean> answers = new ArrayList<>();
        engine.getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(allow));
        assertEquals("[true]", answers.toString());
        assertNull(shadow().getLastRequestedPermission());
    }
}
