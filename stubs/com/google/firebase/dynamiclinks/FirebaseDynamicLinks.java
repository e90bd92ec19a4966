// Small working replacement for Firebase Dynamic Links: long links built from parameters, short
// links made and resolved in memory, and the link an intent opened the app with.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
	private static final Map<String, Uri> shortLinks = new HashMap<>();

	private FirebaseDynamicLinks() {
	}

	/** As on a device, where the default app is made at start from the app's own configuration. */
	public static FirebaseDynamicLinks getInstance() {
		return new FirebaseDynamicLinks();
	}

	public DynamicLink.Builder createDynamicLink() {
		return new DynamicLink.Builder(this);
	}

	/** A short link on the long link's domain that resolves back to it; a link with no deep link fails. */
	Task<ShortDynamicLink> shorten(Uri longLink) {
		if (longLink == null || longLink.getHost() == null || longLink.getQueryParameter("link") == null) {
			return Tasks.forException(new FirebaseException("Bad Request: the long link has no deep link."));
		}
		String shortLink = longLink.getScheme() + "://" + longLink.getHost() + "/"
				+ Integer.toString(shortLinks.size() + 1000, 36);
		synchronized (shortLinks) {
			for (Map.Entry<String, Uri> known : shortLinks.entrySet()) {
				if (known.getValue().equals(longLink)) {
					shortLink = known.getKey();
				}
			}
			shortLinks.put(shortLink, longLink);
		}
		return Tasks.forResult(new ShortDynamicLink(Uri.parse(shortLink)));
	}

	/**
	 * The dynamic link in the intent's data, resolved; null for any other intent. A short link on
	 * a domain that this shortener serves, with a code it did not make, fails.
	 */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent == null ? null : intent.getData();
		if (data != null && shortLinks.containsKey(data.toString())) {
			data = shortLinks.get(data.toString());
		}
		String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
		if (link == null) {
			for (String shortLink : data == null ? new String[0] : shortLinks.keySet().toArray(new String[0])) {
				if (shortLink.startsWith(data.getScheme() + "://" + data.getHost() + "/")) {
					return Tasks.forException(new FirebaseException("Dynamic link not found: " + data));
				}
			}
			return Tasks.forResult(null);
		}
		String minimumVersion = data.getQueryParameter("amv");
		return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link),
				minimumVersion == null ? 0 : Integer.parseInt(minimumVersion), System.currentTimeMillis()));
	}
}
