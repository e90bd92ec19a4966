// Stand-in for Play services' AppInvite: the intent's action opens InviteActivity, the stand-in
// invite screen (declared with that action in the app's manifest), with the invitation as extras.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
	static final String EXTRA_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

	private AppInviteInvitation() {
	}

	/** The ids of the invitations sent; none unless the result is RESULT_OK. */
	public static String[] getInvitationIds(int resultCode, Intent data) {
		String[] ids = resultCode == Activity.RESULT_OK && data != null ? data.getStringArrayExtra(EXTRA_IDS) : null;
		return ids == null ? new String[0] : ids;
	}

	public static final class IntentBuilder {
		private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

		public IntentBuilder(CharSequence title) {
			intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(CharSequence message) {
			intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink) {
			intent.putExtra("deepLink", deepLink);
			return this;
		}

		public IntentBuilder setCustomImage(Uri image) {
			intent.putExtra("customImage", image);
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence text) {
			intent.putExtra("callToActionText", text);
			return this;
		}

		public IntentBuilder setEmailSubject(String subject) {
			intent.putExtra("emailSubject", subject);
			return this;
		}

		public IntentBuilder setEmailHtmlContent(String content) {
			intent.putExtra("emailHtmlContent", content);
			return this;
		}

		public IntentBuilder setOtherPlatformsTargetApplication(int platform, String targetApplication) {
			intent.putExtra("otherPlatform" + platform, targetApplication);
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
