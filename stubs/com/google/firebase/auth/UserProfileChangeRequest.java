// Stand-in for Firebase Auth's UserProfileChangeRequest (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
	final String displayName;
	final Uri photoUri;

	private UserProfileChangeRequest(Builder b) {
		displayName = b.displayName;
		photoUri = b.photoUri;
	}

	public static class Builder {
		private String displayName;
		private Uri photoUri;

		/**
		 * Passing null here leaves the name unchanged, whereas Firebase clears it.
		 */
		public Builder setDisplayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		public Builder setPhotoUri(Uri photoUri) {
			this.photoUri = photoUri;
			return this;
		}

		public UserProfileChangeRequest build() {
			return new UserProfileChangeRequest(this);
		}
	}
}
