/*
 * Exercises NativeShareActivity. setContent stores the title and text before the activity is
 * built, and setup makes the activity open a chooser with startActivityForResult, which the shadow
 * captures. Results are then fed back through receiveResult or onActivityResult and read from the
 * one Unity message, a NativeSharingManager.ShareCallbackAndroid call. getMenuIntent is checked
 * separately, against handlers registered in the package manager shadow.
 */
package com.galreto.unitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeShareActivityTest {
    private NativeShareActivity activity;
    private ShadowActivity.IntentForResult chooser;

    @Before
    public void share() {
        NativeShareActivity.setContent("Solitaire", "Play with me!");
        activity = Robolectric.buildActivity(NativeShareActivity.class).setup().get();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
    }

    private String unityReceived() {
        // Each test logs a single Unity message, and Robolectric starts each test with an empty
        // log, so the first entry is the callback under test.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
    }

    @Test
    public void opensTextChooserAndReportsSuccess() {
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's request code is 1; the other-code test relies on this by using 2.
        assertEquals(1, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Play with me!", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("NativeSharingManager.ShareCallbackAndroid(success)", unityReceived());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledChooserReportsFail() {
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("NativeSharingManager.ShareCallbackAndroid(fail)", unityReceived());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherRequestCodeReportsBrace() {
        // Calls onActivityResult directly with request code 2, bypassing the chooser.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("NativeSharingManager.ShareCallbackAndroid({)", unityReceived());
    }

    @Test
    public void menuIntentKeepsListedHandlersFacebookFirst() {
        Intent textHandlers = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Twitter is registered before Facebook, yet the result lists Facebook first, and the
        // notes package is left out.
        for (String app : new String[] {"com.twitter.android", "org.example.notes", "com.facebook.katana"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".ShareActivity";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(textHandlers, info);
        }

        Intent menu = activity.getMenuIntent();
        assertEquals("Share Using:", menu.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The wrapped intent's type differs from the text/plain intent used to find the handlers.
        assertEquals("message/rfc822", ((Intent) menu.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Parcelable[] targets = menu.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, targets.length);
        assertEquals("com.facebook.katana", ((LabeledIntent) targets[0]).getSourcePackage());
        assertEquals("com.twitter.android", ((LabeledIntent) targets[1]).getSourcePackage());
        // Each target carries the text given to setContent.
        assertEquals("Play with me!", ((Intent) targets[0]).getStringExtra(Intent.EXTRA_TEXT));
    }
}
