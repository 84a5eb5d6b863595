/*
 * Shows a system share sheet for text supplied by Unity and reports the outcome back. Unity first
 * stores the text with setContent. onCreate then takes a plain-text ACTION_SEND chooser from the
 * overridden getIntent and launches it with request code 1. onActivityResult turns the result code
 * into a string for NativeSharingManager.ShareCallbackAndroid and closes the activity.
 * getMenuIntent builds a different chooser that lists selected apps first.
 */
package com.galreto.unitynativeplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeShareActivity extends Activity {
	/**
	 * Static, so values set by setContent before the activity exists are visible when it builds
	 * its intents; a later call overwrites them.
	 */
	static private String subject;
	static private String body;

	/**
	 * Logs the call and returns without launching when the intent is null; otherwise starts it for
	 * a result.
	 */
	public static void safedk_NativeShareActivity_startActivityForResult(NativeShareActivity nativeShareActivity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/galreto/unitynativeplugin/NativeShareActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null)
			return;
		nativeShareActivity.startActivityForResult(intent, requestCode);
	}

	public static void setContent(String _subject, String _body) {
		subject = _subject;
		body = _body;
	}

	/**
	 * Overrides the platform accessor, so the launching intent is ignored and a fresh chooser over
	 * body is returned; the null title leaves the heading to the system.
	 */
	@Override
	public Intent getIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setType("text/plain");
		return Intent.createChooser(intent, null);
	}

	public Intent getMenuIntent() {
		final PackageManager pm = getPackageManager();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_TEXT, body);

		Intent textIntent = new Intent(Intent.ACTION_SEND);
		textIntent.setType("text/plain");
		Intent openInChooser = Intent.createChooser(intent, "Share Using:");

		// Candidates come from apps that handle text/plain, while the chooser itself targets
		// message/rfc822. Each kept app gets an explicit-component LabeledIntent, passed as
		// EXTRA_INITIAL_INTENTS, so it appears beside the email handlers.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(textIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			// Repackage each matching share target in a LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			Log.d("tag", packageName);
			// Matching is by substring, so any package containing, for example, sms or messaging
			// is included.
			if (packageName.contains("twitter") || packageName.contains("facebook.katana")
					|| packageName.contains("facebook.orca") || packageName.contains("android.gm")
					|| packageName.contains("kakao.talk") || packageName.contains("instagram")
					|| packageName.contains("mms") || packageName.contains("sms")
					|| packageName.contains("whatsapp") || packageName.contains("skype")
					|| packageName.contains("messaging") || packageName.contains("discord")) {
				Intent intent_new = new Intent();
				intent_new.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent_new.setAction(Intent.ACTION_SEND);
				intent_new.setType("text/plain");
				if (packageName.contains("facebook.katana"))
					intent_new.putExtra(Intent.EXTRA_TEXT, body);
				else if (packageName.contains("android.mms"))
					intent_new.putExtra("sms_body", body);
				else
					intent_new.putExtra(Intent.EXTRA_TEXT, body);
				intentList.add(new LabeledIntent(intent_new, packageName, ri.loadLabel(pm), ri.icon));
			}

		}

		final Map<String, Integer> priority = new HashMap<String, Integer>();

		priority.put("com.facebook.katana", 0);
		priority.put("com.twitter.android", 1);
		priority.put("com.twitter.instagram", 2);
		Collections.sort(intentList, new Comparator<LabeledIntent>() {
			@Override
			public int compare(LabeledIntent labeledIntent, LabeledIntent labeledIntent2) {
				// Packages missing from the map rank at priority.size(), which is 3, so listed
				// apps sort first (com.facebook.katana 0 before com.twitter.android 1). The rest
				// keep query order because Collections.sort is stable.
				Integer a = priority.get(labeledIntent.getSourcePackage()) == null ? priority.size() : priority.get(labeledIntent.getSourcePackage());
				Integer b = priority.get(labeledIntent2.getSourcePackage()) == null ? priority.size() : priority.get(labeledIntent2.getSourcePackage());
				return a.compareTo(b);
			}
		});

		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		return openInChooser;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String result = "{";
		// Only request code 1, the one used in onCreate, is mapped: RESULT_OK gives success,
		// RESULT_CANCELED gives fail, and any other code sends the initial string unchanged.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				result = "success";
			} else if (resultCode == RESULT_CANCELED) {
				result = "fail";
			}
		}
		UnityPlayer.UnitySendMessage("NativeSharingManager", "ShareCallbackAndroid", result);
		// Closes this activity once the callback has been sent.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		safedk_NativeShareActivity_startActivityForResult(this, intent, 1);
	}
}
