// Stand-in for Firebase's FirebaseOptions: the app's project settings.
package com.google.firebase;

public final class FirebaseOptions {
	/**
	 * Only the database URL outlives build() in this stub, whereas FirebaseOptions also keeps and
	 * returns the key, ids and bucket.
	 */
	private final String databaseUrl;

	private FirebaseOptions(Builder b) {
		databaseUrl = b.databaseUrl;
	}

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public static final class Builder {
		private String apiKey;
		private String applicationId;
		private String databaseUrl;
		private String projectId;
		private String storageBucket;

		public Builder setApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setDatabaseUrl(String databaseUrl) {
			this.databaseUrl = databaseUrl;
			return this;
		}

		public Builder setProjectId(String projectId) {
			this.projectId = projectId;
			return this;
		}

		public Builder setStorageBucket(String storageBucket) {
			this.storageBucket = storageBucket;
			return this;
		}

		public FirebaseOptions build() {
			if (apiKey == null || applicationId == null) {
				throw new IllegalStateException("ApiKey and ApplicationId must be set");
			}
			return new FirebaseOptions(this);
		}
	}
}
