package plugin.firebaseDynamicLinks;

import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Lua interface for the Firebase Dynamic Links plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	/**
	 * REFNIL means no Lua reference is held.
	 */
	private int fListener = CoronaLua.REFNIL;

	private FirebaseApp myApp;
	/**
	 * Callbacks read this field when they run, not when they were registered. Because onLoaded and
	 * onResumed each replace it, a result that is still pending is posted through the newest
	 * dispatcher.
	 */
	private CoronaRuntimeTaskDispatcher myDis;

	/**
	 * Reads google-services.json from the app assets and uses the first client and its first API
	 * key. Null is returned only when the asset cannot be read. A JSONException stops at the
	 * failing setter, so only the setters that ran before it, in this order, reach the built
	 * options.
	 */
	public FirebaseOptions getFirebaseOptions() {

		FirebaseOptions.Builder builder = new FirebaseOptions.Builder();

		try {
			InputStream is = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			String json = new String(buffer, "UTF-8");


			try {
				JSONObject jsonObj = new JSONObject(json);


				// A missing "client" array, "api_key" or "client_info" throws JSONException, which
				// is caught below.
				builder.setApiKey(jsonObj.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
				builder.setApplicationId(jsonObj.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));

				builder.setStorageBucket(jsonObj.getJSONObject("project_info").getString("storage_bucket"));
				builder.setProjectId(jsonObj.getJSONObject("project_info").getString("project_id"));

				// firebase_url is optional. When it is absent, the database URL is left unset.
				if(jsonObj.getJSONObject("project_info").has("firebase_url")) {
					builder.setDatabaseUrl(jsonObj.getJSONObject("project_info").getString("firebase_url"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return builder.build();
	}

	/**
	 * Constructor for LuaLoader
	 */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 *
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return. Expected to be 1.
	 */
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new init(),
				new shortenURL(),
				new buildUrl(),

		};
		// Argument 1 is the module name given to require. register leaves the module table on the
		// stack, and return 1 hands it back to require.
		String libName = L.toString(1);
		Log.e("run1234",libName);
		L.register(libName, luaFunctions);

		return 1;
	}

	// ---------------------------------------------------------------------------
	// <CoronaRuntimeListener>
	// ---------------------------------------------------------------------------

	/**
	 * Called when the Corona runtime has been loaded. Initializes Firebase if needed and checks the
	 * launching intent for a dynamic link.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {

		// Firebase is initialized only when no app exists for this context. Otherwise the existing
		// default instance is reused, because initializing the default app twice throws.
		if (FirebaseApp.getApps(CoronaEnvironment.getCoronaActivity()).size() == 0) {
			myApp = FirebaseApp.initializeApp(CoronaEnvironment.getCoronaActivity(), getFirebaseOptions());
		} else {
			myApp = FirebaseApp.getInstance();
		}

		// Firebase results arrive on activity callbacks, not on the Lua thread. Every result is
		// posted through this dispatcher before the Lua state is touched.
		myDis = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());

		// Listeners are registered with the activity as scope, so they are removed when the
		// activity stops.
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(CoronaEnvironment.getCoronaActivity().getIntent())
				.addOnSuccessListener(CoronaEnvironment.getCoronaActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(final PendingDynamicLinkData pendingDynamicLinkData) {
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								// A null result means the intent carried no dynamic link. In that
								// case the raw intent data URI is reported with only name and url,
								// so plain deep links still reach Lua. If there is neither, no
								// event is sent.
								if (pendingDynamicLinkData != null) {
									LuaState L = runtime.getLuaState();
									L.newTable();
									L.pushString("firebaseDynamicLinks");
									L.setField(-2,"name");

									L.pushString(pendingDynamicLinkData.getLink().toString());
									L.setField(-2,"url");

									// These fields exist only for dynamic links. clickTimestamp is
									// in milliseconds and is pushed as a Lua number.
									L.pushNumber(pendingDynamicLinkData.getMinimumAppVersion());
									L.setField(-2,"minimumAppVersion");

									L.pushNumber(pendingDynamicLinkData.getClickTimestamp());
									L.setField(-2,"clickTimestamp");

									// The table's name field selects which Runtime listeners
									// receive it. Success events on this path set no isError
									// field, unlike shortenURL's success events.
									CoronaLua.dispatchRuntimeEvent(L, -1);
								} else {
									Uri deepLink = CoronaEnvironment.getCoronaActivity().getIntent().getData();

									if (deepLink != null) {
										LuaState L = runtime.getLuaState();
										L.newTable();
										L.pushString("firebaseDynamicLinks");
										L.setField(-2,"name");


										L.pushString(deepLink.toString());
										L.setField(-2,"url");

										CoronaLua.dispatchRuntimeEvent(L, -1);
									}
								}
							}
						});


					}

				})
				.addOnFailureListener(CoronaEnvironment.getCoronaActivity(), new OnFailureListener() {
					@Override
					public void onFailure(final Exception e) {
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.newTable();
								L.pushString("firebaseDynamicLinks");
								L.setField(-2,"name");

								L.pushString(e.getMessage());
								L.setField(-2,"error");

								L.pushBoolean(true);
								// Error events set isError = true and carry the exception message
								// in error, but no url.
								L.setField(-2,"isError");

								CoronaLua.dispatchRuntimeEvent(L, -1);
							}
						});

					}
				});
	}

	/**
	 * Called just before the Corona runtime terminates.
	 *
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Reset to REFNIL so the same reference is not deleted twice.
		fListener = CoronaLua.REFNIL;
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {



		// Each resume queries the activity's current intent again, so a link in an unchanged
		// intent is reported again.
		myDis = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());

		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(CoronaEnvironment.getCoronaActivity().getIntent())
				.addOnSuccessListener(CoronaEnvironment.getCoronaActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(final PendingDynamicLinkData pendingDynamicLinkData) {
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								if (pendingDynamicLinkData != null) {
									LuaState L = runtime.getLuaState();
									L.newTable();
									L.pushString("firebaseDynamicLinks");
									L.setField(-2,"name");

									L.pushString(pendingDynamicLinkData.getLink().toString());
									L.setField(-2,"url");

									L.pushNumber(pendingDynamicLinkData.getMinimumAppVersion());
									L.setField(-2,"minimumAppVersion");

									L.pushNumber(pendingDynamicLinkData.getClickTimestamp());
									L.setField(-2,"clickTimestamp");

									CoronaLua.dispatchRuntimeEvent(L, -1);
								} else {
									Uri deepLink = CoronaEnvironment.getCoronaActivity().getIntent().getData();

									if (deepLink != null) {
										LuaState L = runtime.getLuaState();
										L.newTable();
										L.pushString("firebaseDynamicLinks");
										L.setField(-2,"name");


										L.pushString(deepLink.toString());
										L.setField(-2,"url");

										CoronaLua.dispatchRuntimeEvent(L, -1);
									}
								}
							}
						});


					}

				})
				.addOnFailureListener(CoronaEnvironment.getCoronaActivity(), new OnFailureListener() {
					@Override
					public void onFailure(final Exception e) {
						myDis.send(new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.newTable();
								L.pushString("firebaseDynamicLinks");
								L.setField(-2,"name");

								L.pushString(e.getMessage());
								L.setField(-2,"error");

								L.pushBoolean(true);
								L.setField(-2,"isError");

								CoronaLua.dispatchRuntimeEvent(L, -1);
							}
						});

					}
				});
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	// ---------------------------------------------------------------------------
	// </CoronaRuntimeListener>
	// ---------------------------------------------------------------------------

	// ----------------------------------------------------------------------------
	// <Lua functions>
	// ----------------------------------------------------------------------------

	// init >-- Initializes this plugin.
	// ---------------------------------------------------------------------------
	private class init implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 *
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Has no effect. Firebase is set up in onLoaded whether or not Lua calls init.
			return 0;
		}
	}

	// shortenURL >-- Wraps original URL in short url.
	// ---------------------------------------------------------------------------
	private class shortenURL implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "shortenURL";
		}

		/**
		 * This method is called when the Lua function is called.
		 *
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Argument 1 is the long URL string and argument 2 is the listener function, held
			// through newRef. The function returns 0 at once, and the result is delivered later
			// only to that listener.
			final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);
			final int myLis = CoronaLua.newRef(L, 2);

			FirebaseDynamicLinks.getInstance().createDynamicLink()
					.setLongLink(Uri.parse(L.toString(1)))
					.buildShortDynamicLink()
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<ShortDynamicLink>() {
						@Override
						public void onComplete(Task<ShortDynamicLink> task) {
							// Both outcomes send a "firebaseDynamicLinks" event to the listener.
							// Success carries url and isError = false. Failure carries error and
							// isError = true.
							if (task.isSuccessful()) {

								// Captured as final so the posted task can still read it after
								// onComplete has returned.
								final Uri shortLink = task.getResult().getShortLink();

								myDis.send(new CoronaRuntimeTask() {
									@Override
									public void executeUsing(CoronaRuntime runtime) {
										LuaState L = runtime.getLuaState();
										CoronaLua.newEvent(L, "firebaseDynamicLinks");

										L.pushString(shortLink.toString());
										L.setField(-2,"url");

										L.pushBoolean(false);
										L.setField(-2,"isError");

										try {
											// Exceptions raised from the Lua listener are logged
											// and swallowed here, so they never propagate back
											// into the dispatcher task.
											CoronaLua.dispatchEvent(L, myLis, 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
										CoronaLua.deleteRef(L, myLis);
									}
								});


							} else {
								// The message is read here, on the callback, before posting, so
								// the posted task needs only the string.
								final String myError = task.getException().getMessage();

								myDis.send(new CoronaRuntimeTask() {
									@Override
									public void executeUsing(CoronaRuntime runtime) {
										LuaState L = runtime.getLuaState();
										CoronaLua.newEvent(L, "firebaseDynamicLinks");

										L.pushString(myError);
										L.setField(-2,"error");

										L.pushBoolean(true);
										L.setField(-2,"isError");

										try {
											CoronaLua.dispatchEvent(L, myLis, 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
										CoronaLua.deleteRef(L, myLis);
									}
								});
							}
						}
					});

			return 0;
		}


	}



	// buildUrl >-- Builds a long dynamic link URL from a table of parameters.
	// ---------------------------------------------------------------------------
	private class buildUrl implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "buildUrl";
		}

		/**
		 * This method is called when the Lua function is called.
		 *
		 * @param L Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Argument 1 must be the parameter table. Every getField below is matched by pop(1),
			// so the table stays at index 1 and only the result string is left on the stack at
			// return. A field of the wrong type is ignored without error.
			final DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink();



			L.getField(1, "domain");
			if(L.type(-1) == LuaType.STRING) {
				builder.setDomainUriPrefix(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "link");
			if(L.type(-1) == LuaType.STRING) {
				builder.setLink(Uri.parse(L.toString(-1)));
			}
			L.pop(1);


			//iOS >-
			DynamicLink.IosParameters.Builder iosbuilder = null;

			// iOS parameters are attached only when iOSBundleID is a string. Without it, every
			// other iOS field is ignored.
			L.getField(1, "iOSBundleID");
			if(L.type(-1) == LuaType.STRING) {
				iosbuilder = new DynamicLink.IosParameters.Builder(L.toString(-1));
			}
			L.pop(1);

			if(iosbuilder != null) {
				L.getField(1, "iOSAppStoreID");
				if (L.type(-1) == LuaType.STRING) {
					iosbuilder.setAppStoreId(L.toString(-1));
				}
				L.pop(1);

				L.getField(1, "iOSCustomScheme");
				if (L.type(-1) == LuaType.STRING) {
					iosbuilder.setCustomScheme(L.toString(-1));
				}
				L.pop(1);

				L.getField(1, "iOSFallbackURL");
				if (L.type(-1) == LuaType.STRING) {
					iosbuilder.setFallbackUrl(Uri.parse(L.toString(-1)));
				}
				L.pop(1);

				L.getField(1, "iPadBundleID");
				if (L.type(-1) == LuaType.STRING) {
					iosbuilder.setIpadBundleId(L.toString(-1));
				}
				L.pop(1);

				L.getField(1, "iPadFallbackURL");
				if (L.type(-1) == LuaType.STRING) {
					iosbuilder.setIpadFallbackUrl(Uri.parse(L.toString(-1)));
				}
				L.pop(1);

				L.getField(1, "iOSMinimumAppVersion");
				if (L.type(-1) == LuaType.STRING) {
					iosbuilder.setMinimumVersion(L.toString(-1));
				}
				L.pop(1);

				builder.setIosParameters(iosbuilder.build());
			}



			//Android >-
			DynamicLink.AndroidParameters.Builder androidbuilder = new DynamicLink.AndroidParameters.Builder();



			// The package name has to be replaced before the minimum version and fallback are set,
			// because those setters apply to whichever builder this variable holds. Without a
			// package name, the no-argument builder is kept.
			L.getField(1, "androidPackageName");
			if(L.type(-1) == LuaType.STRING) {
				androidbuilder = new DynamicLink.AndroidParameters.Builder(L.toString(-1));
			}
			L.pop(1);


			L.getField(1, "androidMinimumAppVersion");
			// This must be a Lua number, unlike iOSMinimumAppVersion, which must be a string.
			if(L.type(-1) == LuaType.NUMBER) {
				androidbuilder.setMinimumVersion(L.toInteger(-1));
			}
			L.pop(1);


			L.getField(1, "androidFallbackURL");
			if(L.type(-1) == LuaType.STRING) {
				androidbuilder.setFallbackUrl(Uri.parse(L.toString(-1)));
			}
			L.pop(1);



			builder.setAndroidParameters(androidbuilder.build());

			// The analytics, iTunes Connect, social and navigation parameters are always attached,
			// even when none of their fields are set.
			DynamicLink.GoogleAnalyticsParameters.Builder analyticsbuilder = new DynamicLink.GoogleAnalyticsParameters.Builder();

			L.getField(1, "analyticsCampaign");
			if(L.type(-1) == LuaType.STRING) {
				analyticsbuilder.setCampaign(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "analyticsMedium");
			if(L.type(-1) == LuaType.STRING) {
				analyticsbuilder.setMedium(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "analyticsContent");
			if(L.type(-1) == LuaType.STRING) {
				analyticsbuilder.setContent(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "analyticsSource");
			if(L.type(-1) == LuaType.STRING) {
				analyticsbuilder.setSource(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "analyticsTerm");
			if(L.type(-1) == LuaType.STRING) {
				analyticsbuilder.setTerm(L.toString(-1));
			}
			L.pop(1);

			builder.setGoogleAnalyticsParameters(analyticsbuilder.build());

			DynamicLink.ItunesConnectAnalyticsParameters.Builder itunesbuilder = new DynamicLink.ItunesConnectAnalyticsParameters.Builder();

			L.getField(1, "iTunesConnectAffiliateToken");
			if(L.type(-1) == LuaType.STRING) {
				itunesbuilder.setAffiliateToken(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "iTunesConnectCampaignToken");
			if(L.type(-1) == LuaType.STRING) {
				itunesbuilder.setCampaignToken(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "iTunesConnectProviderToken");
			if(L.type(-1) == LuaType.STRING) {
				itunesbuilder.setProviderToken(L.toString(-1));
			}
			L.pop(1);

			builder.setItunesConnectAnalyticsParameters(itunesbuilder.build());


			DynamicLink.SocialMetaTagParameters.Builder socialbuilder = new DynamicLink.SocialMetaTagParameters.Builder();

			L.getField(1, "socialMetaTagDescriptionText");
			if(L.type(-1) == LuaType.STRING) {
				socialbuilder.setDescription(L.toString(-1));
			}
			L.pop(1);

			L.getField(1, "socialMetaTagImageURL");
			if(L.type(-1) == LuaType.STRING) {
				socialbuilder.setImageUrl(Uri.parse(L.toString(-1)));
			}
			L.pop(1);

			L.getField(1, "socialMetaTagTitle");
			if(L.type(-1) == LuaType.STRING) {
				socialbuilder.setTitle(L.toString(-1));
			}
			L.pop(1);

			builder.setSocialMetaTagParameters(socialbuilder.build());

			DynamicLink.NavigationInfoParameters.Builder navigationbuilder = new DynamicLink.NavigationInfoParameters.Builder();

			// Only a real Lua boolean is accepted. A string such as "true" is ignored.
			L.getField(1, "navigationInfoForcedRedirectEnabled");
			if(L.type(-1) == LuaType.BOOLEAN) {
				navigationbuilder.setForcedRedirectEnabled(L.toBoolean(-1));
			}
			L.pop(1);

			builder.setNavigationInfoParameters(navigationbuilder.build());




			// pathLength is read but has no effect on the built link.
			L.getField(1, "pathLength");
			if(L.type(-1) == LuaType.STRING) {
				L.toString(-1).equals("short");
			}
			L.pop(1);

			// The long link is built locally from the parameters and returned as the single
			// result.
			L.pushString(builder.buildDynamicLink().getUri().toString());

			return 1;
		}


	}

	// ----------------------------------------------------------------------------
	// </Lua functions>
	// ----------------------------------------------------------------------------


}
