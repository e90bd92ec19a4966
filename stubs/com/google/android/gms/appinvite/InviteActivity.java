// Stand-in for Play services' invite screen: the user sends the invitation to the recipients
// listed in the system property device.inviteRecipients (comma separated), or cancels when none.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InviteActivity extends Activity {
	public static final String RECIPIENTS_SETTING = "device.inviteRecipients";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String recipients = System.getProperty(RECIPIENTS_SETTING, "").trim();
		if (recipients.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			String[] ids = recipients.split("\\s*,\\s*");
			for (int i = 0; i < ids.length; i++) {
				ids[i] = Integer.toHexString((ids[i] + getIntent().getStringExtra("message")).hashCode());
			}
			setResult(RESULT_OK, new Intent().putExtra(AppInviteInvitation.EXTRA_IDS, ids));
		}
		finish();
	}
}
