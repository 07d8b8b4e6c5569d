/*
 * Runs a splash screen that brings the local prompt and image tables up to date, then opens
 * mainActivity. onCreate reads the stored update version and counts the stored prompt and image
 * rows, then checks for an active network. With a network, ThreadPreLoader seeds empty tables from
 * asset lists in the background and fetches a JSON update for the app's version name. If the
 * fetched version is newer, the prompt and image additions and deletions are collected into lists,
 * and new images are downloaded. Without a network, updateContent does the seeding itself.
 * updateContent applies the shared lists only after they are filled, records the new version,
 * closes the database and moves on.
 */
package com.evnodor.rifferlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class splashActivity extends Activity {
	Context context;
	/**
	 * Row count of the image table taken in onCreate; zero makes image_and_prompt_list seed the
	 * table from images.txt.
	 */
	private int img_row_size;
	private InputStream is;
	private ProgressDialog mDialog;
	/**
	 * Row count of the prompt table; zero makes image_and_prompt_list seed it from prompt.txt.
	 */
	private int prompt_row_size;
	DBAdapter db = new DBAdapter(this);
	String version_name = "1.0";
	private ThreadPreLoader task = null;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<String> add_prompt_txt = new ArrayList<String>();
	private ArrayList<String> del_prompt_txt = new ArrayList<String>();
	/**
	 * Kept parallel with add_img_byte: json_working appends to both or to neither, so index i
	 * names the bytes at index i.
	 */
	private ArrayList<String> add_img_name = new ArrayList<String>();
	private ArrayList<byte[]> add_img_byte = new ArrayList<byte[]>();
	private ArrayList<String> del_img = new ArrayList<String>();
	/**
	 * Version from the update table, left at 0 when that table has no row.
	 */
	private float update_version = 0;
	/**
	 * Version reported by the server; it stays "0.0" when offline or when the fetch fails, so with
	 * a stored version of 0 or more nothing is applied.
	 */
	private String version = "0.0";
	private boolean no_network = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title for the app
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		add_prompt_txt.clear();
		del_prompt_txt.clear();
		add_img_name.clear();
		add_img_byte.clear();
		del_img.clear();

		context = this;

		try {
			// If the lookup fails, the default "1.0" is kept and sent as the ver parameter.
			version_name = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The database stays open from here until the finally block in updateContent's worker
		// thread.
		db.open();
		Cursor update_cursor = db.get_update();
		startManagingCursor(update_cursor);
		int update_row_size = update_cursor.getCount();
		if (update_row_size > 0) {
			update_cursor.moveToFirst();
			// Column 1 holds the version as text, for example "1.2", which parses to 1.2f.
			update_version = Float.parseFloat(update_cursor.getString(1));
		}

		Cursor c = db.get_prompt();
		startManagingCursor(c);
		prompt_row_size = c.getCount();

		Cursor c_img = db.get_img();
		startManagingCursor(c_img);
		img_row_size = c_img.getCount();
		System.out.println("image size is this on splashactivity+++++++++"
				+ img_row_size);

		boolean networkStatus = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The result is discarded; only the active network below decides the path.
		conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		if (info != null && info.isAvailable() && info.isConnected()) {
			networkStatus = true;
		}

		if (networkStatus == true) {
			task = new ThreadPreLoader(this);
			task.execute();
			handler = new Handler(Looper.getMainLooper());
		} else {
			no_network = true;
			System.out.println(no_network);
			updateContent();
		}
	}

	// json working for updating list of images and prompts
	public boolean getMessagelist() {
		JSONObject jo = null;
		try {

			// Runs on the AsyncTask's background thread, so seeding from assets happens before the
			// server is asked.
			image_and_prompt_list();
			jo = connect("http://updates.example/backend/update.php?pid=riffer&ver="
					+ version_name);
			version = jo.getString("version");
			// For example, a server version of 1.3 against a stored 1.2 collects changes, while an
			// equal version collects nothing; every path, including a null response that throws
			// here, returns true.
			if (Float.parseFloat(version) > update_version) {
				json_working(jo);
			} else if (update_version == Float.parseFloat(version)) {
				return true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return true;
	}

	// json working based on the version update
	private void json_working(JSONObject jo) {
		int i;
		JSONArray add_pro_arr, del_prompt_arr, add_image_arr, del_image_arr;
		try {
			// Each image name is appended to this path to form its download URL.
			String path = jo.getString("path");
			add_image_arr = jo.getJSONArray("add_image");
			for (i = 0; i < add_image_arr.length(); i++) {
				String image_name = add_image_arr.getString(i);
				byte[] img_bytes = byte_img(path + image_name);
				// an image that failed to download is left out, not stored empty
				if (img_bytes == null)
					continue;
				add_img_name.add(image_name);
				add_img_byte.add(img_bytes);
			}

			// A missing key throws JSONException, which skips the remaining arrays, but entries
			// added before that stay in the lists.
			del_image_arr = jo.getJSONArray("del_image");
			for (i = 0; i < del_image_arr.length(); i++) {
				String image_name = del_image_arr.getString(i);
				del_img.add(image_name);
			}

			add_pro_arr = jo.getJSONArray("add_prompt");
			for (i = 0; i < add_pro_arr.length(); i++) {
				String add_prompt_str = add_pro_arr.getString(i);
				add_prompt_txt.add(add_prompt_str);
			}

			del_prompt_arr = jo.getJSONArray("del_prompt");
			for (i = 0; i < del_prompt_arr.length(); i++) {
				String del_prompt_str = del_prompt_arr.getString(i);
				del_prompt_txt.add(del_prompt_str);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Applies the pending prompt and image updates, then opens the main screen
	public void updateContent() {
		// The runnable posted to the main looper only starts a worker thread, so the database
		// writes and startActivity run off the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// Offline only: the dialog is shown and dismissed on the UI thread,
							// while the asset seeding runs on this worker thread in between.
							if (no_network == true) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mDialog = new ProgressDialog(
												splashActivity.this);
										mDialog.setMessage("Configuring the app...");
										mDialog.setCancelable(false);
										try {
											mDialog.show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								image_and_prompt_list();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (mDialog.isShowing()) {
												mDialog.dismiss();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}

							// Additions run before deletions, so a name both added and deleted in
							// one update ends up removed.
							if (Float.parseFloat(version) > update_version) {
								for (int i = 0; i < add_prompt_txt.size(); i++)
									db.add_prompt_txt(add_prompt_txt.get(i));
								for (int i = 0; i < del_prompt_txt.size(); i++)
									db.delete_prompt(del_prompt_txt.get(i));
								// Flag 1 marks downloaded images, while images seeded from assets
								// are stored with null bytes and flag 0.
								for (int i = 0; i < add_img_name.size(); i++)
									db.add_img(add_img_name.get(i),
											add_img_byte.get(i), 1);
								for (int i = 0; i < del_img.size(); i++)
									db.delete_img(del_img.get(i));
								// The old update row is deleted first, so the table keeps a single
								// version row.
								db.delete_update();
								db.add_update(version);
							}
						} catch (Exception e) {
							// errors still lead on to the main screen
						} finally {
							// Runs whether or not the update succeeded, so the main screen always
							// opens and the splash activity finishes.
							db.close();
							startActivity(new Intent(splashActivity.this,
									mainActivity.class));
							finish();
						}
					}
				};
				thread.start();
			}
		});
	}

	private boolean image_and_prompt_list() {
		try {
			// Seeding happens only for an empty table, which keeps asset rows from being added
			// twice.
			if (prompt_row_size == 0) {

				try {
					is = getAssets().open("prompt.txt");
					// Mode 0 stores each line as a prompt; mode 1 stores each line as an image
					// name.
					convertStreamToString(is, 0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (img_row_size == 0) {
				try {
					is = getAssets().open("images.txt");
					convertStreamToString(is, 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	// fetches a JSON object from the given url
	public static JSONObject connect(String url) {

		// Returns null when the request, reading or parsing fails, or when the response has no
		// entity.
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpget = new HttpGet(url);
		// Execute the request
		HttpResponse response;

		JSONObject json = null;

		try {
			response = httpclient.execute(httpget);
			// Get the response entity
			HttpEntity entity = response.getEntity();

			// If response entity is not null
			if (entity != null) {
				String result = EntityUtils.toString(entity);
				json = new JSONObject(result);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// read the image and prompt text from the assets
	public String convertStreamToString(InputStream is, int i) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line becomes one row, and the returned text repeats every line ending in
				// "\n"; any mode other than 0 or 1 only builds that text.
				if (i == 1)
					db.add_img(line, null, 0);
				else if (i == 0)
					db.add_prompt_txt(line);
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// Image to byte conversion function
	private byte[] byte_img(String url) {
		byte[] bytes = null;
		try {
			URL imageUrl = new URL(url);
			URLConnection ucon = imageUrl.openConnection();
			InputStream in = ucon.getInputStream();
			// Bytes are read one at a time through a 128-byte buffer into a ByteArrayBuffer that
			// grows as needed.
			BufferedInputStream bis = new BufferedInputStream(in, 128);
			ByteArrayBuffer baf = new ByteArrayBuffer(128);
			int current = 0;

			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();
			bytes = baf.toByteArray();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			return bytes;
		}
		return bytes;
	}

	class ThreadPreLoader extends AsyncTask<Object, String, Void> {
		public ProgressDialog mDialog = null;
		private Activity mActivity;

		public ThreadPreLoader(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the dialog is shown before doInBackground
			// starts.
			mDialog = new ProgressDialog(mActivity);
			mDialog.setMessage("Configuring the app...");
			mDialog.setCancelable(false);
			try {
				mDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Object... args) {

			if (getMessagelist()) {
				// This no-argument onPostExecute does not override AsyncTask's
				// onPostExecute(Void), so it runs only through this direct call, on the background
				// thread.
				onPostExecute();
			}
			return null;
		}

		protected void onProgressUpdate(String msg) {
			mDialog.setMessage(msg);
		}

		protected void onPostExecute() {
			// The null check and reset make a second call skip the dismiss.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			updateContent();
		}
	}
}
