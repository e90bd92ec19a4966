/*
 * Exposes Firebase Cloud Storage to Lua as a Corona plugin library, whose functions init, upload,
 * download, getDownloadURL and delete are registered by invoke. init must run first. It creates
 * the default FirebaseApp from google-services.json if none exists, and it sets the shared storage
 * and myUrl fields that the other four functions read. Each transfer function takes an optional
 * Lua listener, starts a Firebase task and returns at once. The task's success or failure callback
 * posts a CoronaRuntimeTask through a dispatcher, which builds a firebaseStorage event with
 * isError plus either error or downloadURL and dispatches it to that listener.
 */
package plugin.firebaseStorage;

import android.net.Uri;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.storage.FileContentProvider;
import com.ansca.corona.storage.FileServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	/**
	 * Set only by init and read by every other library function, so init must be called before any
	 * of them.
	 */
	FirebaseStorage storage;
	/**
	 * Bucket URL passed as init's first argument; upload, download and getDownloadURL resolve
	 * their remote paths under it through getReferenceFromUrl. It stays null if init never
	 * receives a string.
	 */
	String myUrl;

	public LuaLoader() {
		// Registers for runtime lifecycle callbacks; every one of those overrides below is empty.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {

			NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
					new init(),
					new upload(),
					new download(),
					new getDownloadURL(),
					new deleteFile()
			};
		// Corona passes the library name as argument 1, and register builds a Lua table of that
		// name holding the five functions and leaves it on the stack, which is why 1 is returned.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	/**
	 * Converts a number through toNumber, so it becomes Java double text (3 gives "3.0"); any
	 * other type goes through toString.
	 */
	static String getStringFrom(LuaState L, int index) {
		LuaType labelType = L.type(index);
		String label;

		switch (labelType) {
			case NUMBER:
				label = String.valueOf(L.toNumber(index));
				break;

			default:
				label = L.toString(index);
		}

		return label;
	}

	/**
	 * Reads the api key and app id from the first client entry, and the storage bucket and project
	 * id from project_info; the database URL is set only when firebase_url is present. Returns
	 * null if the asset can't be opened or read. A JSON error is only printed, and build then runs
	 * on whatever fields were already set.
	 */
	public FirebaseOptions getFirebaseOptions() {
		FirebaseOptions.Builder options = new FirebaseOptions.Builder();
		try {
			InputStream is = CoronaEnvironment.getCoronaActivity().getAssets().open("google-services.json");

			// The buffer is sized from available() and filled by a single read, so the whole asset
			// is expected to be available in one call.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			String json = new String(buffer, "UTF-8");
			try {
				JSONObject jo = new JSONObject(json);
				options.setApiKey(jo.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key"));
				options.setApplicationId(jo.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id"));
				options.setStorageBucket(jo.getJSONObject("project_info").getString("storage_bucket"));
				options.setProjectId(jo.getJSONObject("project_info").getString("project_id"));
				if (jo.getJSONObject("project_info").has("firebase_url")) {
					options.setDatabaseUrl(jo.getJSONObject("project_info").getString("firebase_url"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return options.build();
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
	}

	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			// The default app is created only once; later init calls reuse it, so options read on
			// a later call are not applied.
			if (FirebaseApp.getApps(CoronaEnvironment.getApplicationContext()).isEmpty()) {
				FirebaseApp.initializeApp(CoronaEnvironment.getApplicationContext(), getFirebaseOptions());
			}

			// A string first argument replaces myUrl; otherwise myUrl keeps its earlier value. In
			// both branches storage becomes the default instance.
			if (L.isString(1)) {
				myUrl = L.toString(1);
				storage = FirebaseStorage.getInstance();
			} else {
				storage = FirebaseStorage.getInstance();
			}
			// Returns true whether or not the options could be loaded.
			L.pushBoolean(true);

			return 1;
		}
	}

	private class upload implements NamedJavaFunction {
		@Override
		public String getName() {
			return "upload";
		}

		@Override
		public int invoke(LuaState L) {
			new FileServices(CoronaEnvironment.getApplicationContext());
			// Argument 1 is a local file path, turned into a content URI for putFile; argument 2
			// is the remote path under myUrl.
			Uri file = FileContentProvider.createContentUriForFile(CoronaEnvironment.getApplicationContext(), L.toString(1));

			StorageReference ref =
					storage.getReferenceFromUrl(myUrl).child(L.toString(2));
			// A final copy, so the success callback can request the uploaded object's download
			// URL.
			final StorageReference fileRef = ref;

			UploadTask uploadTask = ref.putFile(file);
			// REFNIL when no listener was passed
			int myListener = CoronaLua.isListener(L, 3, "firebaseStorage") ? CoronaLua.newRef(L, 3) : CoronaLua.REFNIL;
			// The Firebase callbacks never touch the caller's LuaState; each one sends a task
			// through this dispatcher and builds the event from the runtime's own LuaState inside
			// executeUsing.
			final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);

			uploadTask.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
					myDis.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent(L, "firebaseStorage");
							L.pushBoolean(true);
							L.setField(-2, "isError");
							L.pushString(exception.toString());
							L.setField(-2, "error");

							try {
								// Any exception thrown while dispatching to the listener is
								// swallowed here.
								CoronaLua.dispatchEvent(L, myListener, 0);
							} catch (Exception e) {
							}
						}
					});
				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					// A finished upload reports success only after this second request returns the
					// download URL. If that request fails, the listener gets an isError event even
					// though the file was stored.
					fileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
						@Override
						public void onSuccess(Uri downloadUrl) {
							myDis.send(new CoronaRuntimeTask() {
								@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									CoronaLua.newEvent(L, "firebaseStorage");
									L.pushBoolean(false);
									L.setField(-2, "isError");
									L.pushString(downloadUrl.toString());
									L.setField(-2, "downloadURL");
									try {
										CoronaLua.dispatchEvent(L, myListener, 0);
									} catch (Exception e) {
									}
								}
							});
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception exception) {
							myDis.send(new CoronaRuntimeTask() {
								@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									CoronaLua.newEvent(L, "firebaseStorage");
									L.pushBoolean(true);
									L.setField(-2, "isError");
									L.pushString(exception.toString());
									L.setField(-2, "error");
									try {
										CoronaLua.dispatchEvent(L, myListener, 0);
									} catch (Exception e) {
									}
								}
							});
						}
					});
				}
			});

			// Nothing is returned to Lua; results arrive only through the listener.
			return 0;
		}
	}

	private class download implements NamedJavaFunction {
		@Override
		public String getName() {
			return "download";
		}

		@Override
		public int invoke(LuaState L) {
			// Argument 2 is the local destination path, wrapped as a file URI, and argument 1 is
			// the remote path under myUrl, which is the reverse of upload's order.
			Uri file = Uri.fromFile(new File(L.toString(2)));

			StorageReference ref =
					storage.getReferenceFromUrl(myUrl).child(L.toString(1));

			int myListener = CoronaLua.isListener(L, 3, "firebaseStorage") ? CoronaLua.newRef(L, 3) : CoronaLua.REFNIL;
			final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);

			ref.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
					myDis.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent(L, "firebaseStorage");
							// A success event carries only isError=false, with no path or size.
							L.pushBoolean(false);
							L.setField(-2, "isError");
							try {
								CoronaLua.dispatchEvent(L, myListener, 0);
							} catch (Exception e) {
							}
						}
					});
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
					myDis.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent(L, "firebaseStorage");
							L.pushBoolean(true);
							L.setField(-2, "isError");
							L.pushString(exception.toString());
							L.setField(-2, "error");

							try {
								CoronaLua.dispatchEvent(L, myListener, 0);
							} catch (Exception e) {
							}
						}
					});
				}
			});
			return 0;
		}
	}


	private class getDownloadURL implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getDownloadURL";
		}

		@Override
		public int invoke(LuaState L) {

			// Only the remote path (argument 1) and the listener (argument 2) are read.
			StorageReference ref =
					storage.getReferenceFromUrl(myUrl);


			int myListener = CoronaLua.REFNIL;

			if (CoronaLua.isListener(L, 2, "firebaseStorage")) {
				myListener = CoronaLua.newRef(L, 2);
			}

			// An effectively final copy of the listener reference for the anonymous callbacks to
			// capture, because myListener is reassigned above.
			int temp = myListener;

			final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);

			ref.child(L.toString(1)).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
				@Override
					public void onSuccess(final Uri downloadUrl) {
								myDis.send(new CoronaRuntimeTask() {
									@Override
									public void executeUsing(CoronaRuntime coronaRuntime) {
										LuaState L = coronaRuntime.getLuaState();
											CoronaLua.newEvent(L, "firebaseStorage");
											// The success event sets downloadURL before isError;
											// the order of setField calls does not change the
											// resulting table.
											L.pushString(downloadUrl.toString());
											L.setField(-2, "downloadURL");
											L.pushBoolean(false);
											L.setField(-2, "isError");
											try {
												CoronaLua.dispatchEvent(L, temp, 0);
											} catch (Exception ignored) {
											}
										}
									}
								);
					}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(final Exception exception) {
										myDis.send(new CoronaRuntimeTask() {
													@Override
													public void executeUsing(CoronaRuntime coronaRuntime) {
														LuaState L = coronaRuntime.getLuaState();

																CoronaLua.newEvent(L, "firebaseStorage");
															L.pushBoolean(true);
															L.setField(-2, "isError");
															L.pushString(exception.toString());
															L.setField(-2, "error");
															try {
																CoronaLua.dispatchEvent(L, temp, 0);
															} catch (Exception e) {
															}
													}
													});
				}
			});

			return 0;
		}
	}

	private class deleteFile implements NamedJavaFunction {
		@Override
		public String getName() {
			// Exposed to Lua as delete, not as deleteFile.
			return "delete";
		}

		@Override
		public int invoke(LuaState L) {

			// Unlike the other transfer functions, this resolves argument 1 against the root of
			// the default bucket rather than against myUrl.
			StorageReference ref =
					storage.getReference();


			int myListener = CoronaLua.isListener(L, 2, "firebaseStorage") ? CoronaLua.newRef(L, 2) : CoronaLua.REFNIL;
			final CoronaRuntimeTaskDispatcher myDis = new CoronaRuntimeTaskDispatcher(L);

			ref.child(L.toString(1)).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
					myDis.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent(L, "firebaseStorage");
							// As with download, a successful delete reports only isError=false.
							L.pushBoolean(false);
							L.setField(-2, "isError");

							try {
								CoronaLua.dispatchEvent(L, myListener, 0);
							} catch (Exception ignored) {
							}

						}
					});
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					myDis.send(new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent(L, "firebaseStorage");
							L.pushBoolean(true);
							L.setField(-2, "isError");
							L.pushString(e.toString());
							L.setField(-2, "error");
							try {
								CoronaLua.dispatchEvent(L, myListener, 0);
							} catch (Exception e1) {
							}
						}
					});
				}
			});

			return 0;
		}
	}
}
