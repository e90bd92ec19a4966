// Part of the Dynamic Links replacement (see FirebaseDynamicLinks): a long link built from the
// builders' parameters, under the documented long-link query parameter names.
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicLink {
	private final Uri uri;

	DynamicLink(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	/** A set of query parameters, and the base of each parameters builder. */
	static class Parameters {
		final Map<String, String> values = new LinkedHashMap<>();

		void set(String name, Object value) {
			values.put(name, String.valueOf(value));
		}
	}

	public static class Builder {
		private final FirebaseDynamicLinks links;
		private final Parameters parameters = new Parameters();
		private String domainUriPrefix;
		private Uri longLink;

		Builder(FirebaseDynamicLinks links) {
			this.links = links;
		}

		public Builder setDomainUriPrefix(String domainUriPrefix) {
			this.domainUriPrefix = domainUriPrefix.matches("^[a-z]+://.*") ? domainUriPrefix : "https://" + domainUriPrefix;
			return this;
		}

		public Builder setLink(Uri link) {
			parameters.set("link", link);
			return this;
		}

		public Builder setLongLink(Uri longLink) {
			this.longLink = longLink;
			return this;
		}

		public Builder setIosParameters(Parameters p) {
			parameters.values.putAll(p.values);
			return this;
		}

		public Builder setAndroidParameters(Parameters p) {
			return setIosParameters(p);
		}

		public Builder setGoogleAnalyticsParameters(Parameters p) {
			return setIosParameters(p);
		}

		public Builder setItunesConnectAnalyticsParameters(Parameters p) {
			return setIosParameters(p);
		}

		public Builder setSocialMetaTagParameters(Parameters p) {
			return setIosParameters(p);
		}

		public Builder setNavigationInfoParameters(Parameters p) {
			return setIosParameters(p);
		}

		public DynamicLink buildDynamicLink() {
			if (domainUriPrefix == null) {
				throw new IllegalArgumentException("FDL domain is missing. Set with setDomainUriPrefix()");
			}
			Uri.Builder uri = Uri.parse(domainUriPrefix + "/").buildUpon();
			for (Map.Entry<String, String> p : parameters.values.entrySet()) {
				uri.appendQueryParameter(p.getKey(), p.getValue());
			}
			return new DynamicLink(uri.build());
		}

		/**
		 * Unlike Firebase, no request goes to the Dynamic Links service: FirebaseDynamicLinks
		 * shortens the link in memory, and the task it returns is already complete.
		 */
		public Task<ShortDynamicLink> buildShortDynamicLink() {
			return links.shorten(longLink != null ? longLink : buildDynamicLink().getUri());
		}
	}

	public static class IosParameters {
		public static class Builder extends Parameters {
			public Builder(String bundleId) {
				set("ibi", bundleId);
			}

			public Builder setAppStoreId(String id) {
				set("isi", id);
				return this;
			}

			public Builder setCustomScheme(String scheme) {
				set("ius", scheme);
				return this;
			}

			public Builder setFallbackUrl(Uri url) {
				set("ifl", url);
				return this;
			}

			public Builder setIpadBundleId(String id) {
				set("ipbi", id);
				return this;
			}

			public Builder setIpadFallbackUrl(Uri url) {
				set("ipfl", url);
				return this;
			}

			public Builder setMinimumVersion(String version) {
				set("imv", version);
				return this;
			}

			public Parameters build() {
				return this;
			}
		}
	}

	public static class AndroidParameters {
		public static class Builder extends Parameters {
			/** The app's own package. */
			public Builder() {
				// Takes the package name from the running application. Firebase instead takes it
				// from the default FirebaseApp and throws when there is none.
				this(ActivityThread.currentApplication().getPackageName());
			}

			public Builder(String packageName) {
				set("apn", packageName);
			}

			public Builder setFallbackUrl(Uri url) {
				set("afl", url);
				return this;
			}

			public Builder setMinimumVersion(int version) {
				set("amv", version);
				return this;
			}

			public Parameters build() {
				return this;
			}
		}
	}

	public static class GoogleAnalyticsParameters {
		public static class Builder extends Parameters {
			public Builder setSource(String v) {
				set("utm_source", v);
				return this;
			}

			public Builder setMedium(String v) {
				set("utm_medium", v);
				return this;
			}

			public Builder setCampaign(String v) {
				set("utm_campaign", v);
				return this;
			}

			public Builder setTerm(String v) {
				set("utm_term", v);
				return this;
			}

			public Builder setContent(String v) {
				set("utm_content", v);
				return this;
			}

			public Parameters build() {
				return this;
			}
		}
	}

	public static class ItunesConnectAnalyticsParameters {
		public static class Builder extends Parameters {
			public Builder setAffiliateToken(String v) {
				set("at", v);
				return this;
			}

			public Builder setCampaignToken(String v) {
				set("ct", v);
				return this;
			}

			public Builder setProviderToken(String v) {
				set("pt", v);
				return this;
			}

			public Parameters build() {
				return this;
			}
		}
	}

	public static class SocialMetaTagParameters {
		public static class Builder extends Parameters {
			public Builder setTitle(String v) {
				set("st", v);
				return this;
			}

			public Builder setDescription(String v) {
				set("sd", v);
				return this;
			}

			public Builder setImageUrl(Uri v) {
				set("si", v);
				return this;
			}

			public Parameters build() {
				return this;
			}
		}
	}

	public static class NavigationInfoParameters {
		public static class Builder extends Parameters {
			public Builder setForcedRedirectEnabled(boolean v) {
				set("efr", v ? 1 : 0);
				return this;
			}

			public Parameters build() {
				return this;
			}
		}
	}
}
