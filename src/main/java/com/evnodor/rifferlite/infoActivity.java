/*
 * Shows an info screen whose buttons open a store listing, web pages, an email share chooser and a
 * dialog for signing up to updates, plays a sound on open and loads an ad at the top. The sign-up
 * path runs from the dialog's Ok button through name, email and network checks to register_data,
 * which starts a ThreadPreLoader whose background step calls post_registration to send an HTTP
 * form post. The name_str and email_str fields carry the typed values from the dialog to that
 * post, and responseText keeps the server's reply. The media player made in onCreate is released
 * in onDestroy.
 */
package com.evnodor.rifferlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class infoActivity extends Activity {
	Typeface face;
	private TextView info_back;
	private Button get_full_version, visit_website, tell_a_friend, other_products,news_update;
	private ThreadPreLoader task;
	private Handler handler;
	private HttpEntity entity;
	private HttpResponse response;
	/**
	 * Holds the body of the last registration reply; set only when post_registration reads a
	 * response.
	 */
	public String responseText;
	/**
	 * Set by the dialog's Ok handler before register_data runs, then read on the background thread
	 * by post_registration.
	 */
	public String name_str, email_str;
	private AudioManager amanager;
	private AdView adview;
	/**
	 * Stays null until play_sound runs; onDestroy releases it and sets it back to null.
	 */
	MediaPlayer mplayer = null;
	/**
	 * Holds one sound resource, and play_sound always plays index 0.
	 */
	int[] mp_list = { R.raw.info };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);
        
        // The font is loaded once here and shared by the back label and all five buttons below.
        face = Typeface.createFromAsset(getAssets(), "Courier.ttf");
        
        info_back=(TextView)findViewById(R.id.info_back);
        info_back.setTextColor(Color.RED);
        info_back.setTypeface(face,Typeface.BOLD);
        info_back.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				infoActivity.this.finish();
			}
		});
        
        get_full_version=(Button)findViewById(R.id.get_full_version);
        visit_website=(Button)findViewById(R.id.visit_website);
        tell_a_friend=(Button)findViewById(R.id.tell_a_friend);
        other_products=(Button)findViewById(R.id.other_products);
        news_update=(Button)findViewById(R.id.news_update);
        // Multiplying each button's background by white keeps its colours; the text is then set to
        // bold red Courier, the same for all five buttons.
        get_full_version.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        get_full_version.setTextColor(Color.RED);
        get_full_version.setTypeface(face,Typeface.BOLD);
        
        visit_website.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        visit_website.setTextColor(Color.RED);
        visit_website.setTypeface(face,Typeface.BOLD);
        
        tell_a_friend.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        tell_a_friend.setTextColor(Color.RED);
        tell_a_friend.setTypeface(face,Typeface.BOLD);
        
        other_products.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        other_products.setTextColor(Color.RED);
        other_products.setTypeface(face,Typeface.BOLD);
        
        news_update.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        news_update.setTextColor(Color.RED);
        news_update.setTypeface(face,Typeface.BOLD);
        
        get_full_version.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
                // A market: URI hands the listing to whatever app handles that scheme on the
                // device.
                intent.setData(Uri.parse("market://details?id=com.evnodor.riffer"));
                startActivity(intent);
			}
		});
        
        visit_website.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/")));
			}
		});
        
        tell_a_friend.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// EXTRA_EMAIL gets an empty array so no recipient is filled in, and the chooser
				// lets the user pick the sending app.
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]); 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out the Riffer Lite App!");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "This is a cool Android App. I found. Check it out!  Website: http://www.softwarehouse.example/products/apps.php?d=android  or  on  https://play.google.com/store/apps/details?id=com.evnodor.rifferlite");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});
        
        other_products.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.softwarehouse.example/products/apps.php?d=android")));
			}
		});
        
        news_update.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The dialog body is built in code as a vertical layout: a centred white title,
				// then the name field, then the email field.
				AlertDialog.Builder alert=new AlertDialog.Builder(infoActivity.this);						
		        LinearLayout ll=new LinearLayout(infoActivity.this);
		        ll.setOrientation(LinearLayout.VERTICAL);
		        /** Create TitleView */
		    	TextView title_txt=new TextView(infoActivity.this);
		    	title_txt.setText("Do you want to receive regular updates?");
		    	title_txt.setTextColor(Color.WHITE);
		    	title_txt.setPadding(10, 10, 10, 10);		    	
		    	title_txt.setGravity(Gravity.CENTER_HORIZONTAL);
		    	final EditText name_et= new EditText(infoActivity.this);
		    	name_et.setHint("Name");
		    	name_et.requestFocus();
		    	final EditText email_et= new EditText(infoActivity.this);
		    	email_et.setHint("Email");
		    	ll.addView(title_txt);
		    	ll.addView(name_et);
		        ll.addView(email_et);
		        alert.setView(ll);
		        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		            // Trimming means input of only spaces counts as empty and fails the checks
		            // below.
		            name_str = name_et.getText().toString().trim();           
		            email_str= email_et.getText().toString().trim();	            
		            // Set for any connected active network, mobile data included, not just Wi-Fi.
		            boolean network_connected= false;
		            // The name is checked before the email, so with both blank only the name
		            // message shows; any non-empty text passes.
		            if(name_str.length()>0)
		            {
			            if(email_str.length()>0)
			            {
			            	ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					    	   // The Wi-Fi info may be null on devices without Wi-Fi, hence the
					    	   // null check in the condition below.
					    	   NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					           NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
					           if(activeNetwork!=null)
							    {
							         if(activeNetwork.isAvailable() && activeNetwork.isConnected())
							         {
							            network_connected = true;
							         }
							    }
			
					           // Registration goes ahead if the Wi-Fi network is connected or any
					           // active network is connected.
					           if ((wifi!=null && wifi.isConnected()) || network_connected==true) 
					           {	                    	
					        	   register_data();
					           }
					           else
					           {
					        	   Toast.makeText(infoActivity.this, "Failed to connect . Check internet connection!", Toast.LENGTH_SHORT).show();
					           }
			            }
			            else
			            {
			            	Toast.makeText(infoActivity.this, "Please enter your email address", Toast.LENGTH_SHORT).show();
			            }
		            }
		            else
		            {
		            	Toast.makeText(infoActivity.this, "Please enter your name", Toast.LENGTH_SHORT).show();
		            }
		        }
		        });
		        alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               // Cancel only closes the dialog, so name_str and email_str keep their
		               // earlier values.
		               dialog.cancel();
		           }
		        });
		        alert.show();
			}
		});
        
        // Runs once per screen creation, so mplayer is null on this first call.
        play_sound();
        
        // The "emulator" entry marks the Android emulator as a test device for the ad library
        // before the ad request below.
        AdManager.setTestDevices( new String[] {                 
         	   "emulator", // Android emulator            
         	                            
         	 } );
        
        adview = (AdView)findViewById(R.id.ad_position_top);
 		adview.requestFreshAd();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(mplayer!=null)
    	{
    		mplayer.release();
    		mplayer = null;
    	}
    }
    
    private void play_sound()
    {
    	try 
		 {
	    	 // A leftover player is reset and its reference dropped before a new one is created.
	    	 if(mplayer!=null)
	    	 {
		 		mplayer.reset(); 		
	 			mplayer = null;
	    	 }
	    	 amanager=(AudioManager)getSystemService(AUDIO_SERVICE);  
	    	 // vol is the ring stream's current volume as a 0 to 1 level.
	    	 float vol=(float)amanager.getStreamVolume(AudioManager.STREAM_RING)/amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
	    	 mplayer = MediaPlayer.create(infoActivity.this, mp_list[0]);
	    	 mplayer.setVolume(vol, vol);
	         mplayer.start();
		 }
		 catch(IllegalStateException e)
		 {
			 e.printStackTrace();
		 }
    }
    
    private void register_data()
	{
		// A new task is made on each call because an AsyncTask instance can run execute only once.
		task=new ThreadPreLoader(this);
		task.execute();
		// The handler is bound to the main looper so that updatecontent can post work to the UI
		// thread from the background task.
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Returns true only when the post completes and the reply body is read into responseText; any
	 * IOException is printed and leaves the result false.
	 */
	private boolean post_registration()
	{	
		boolean result = false;
		try
		{
	    	HttpClient httpclient = new DefaultHttpClient();
	    	String url_src="http://www.softwarehouse.example/wsreg/rifferreg.php";
	        HttpPost httppost = new HttpPost(url_src); 
	        // The capacity of 2 matches the two form fields, name and email.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        // Concatenating with an empty string always yields a String, the text "null" if the
	        // field were never set.
	        nameValuePairs.add(new BasicNameValuePair("name", ""+name_str));
	        nameValuePairs.add(new BasicNameValuePair("email", ""+email_str));        
	        // The pairs are URL-form-encoded into the request body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        response = httpclient.execute(httppost);
	       
	        entity = response.getEntity();
	        responseText = EntityUtils.toString(entity);
	        System.out.println("The response is"+responseText);	        
	        result = true;
		}catch (MalformedURLException e)
		 { e.printStackTrace();
		 } catch (FileNotFoundException e)
		 { e.printStackTrace();
		 } catch (IOException e)
		 { e.printStackTrace();
		 }
		 return result;
	}
    
    /**
     * Shows a progress dialog while post_registration runs off the UI thread, then either calls
     * updatecontent or shows a failure toast.
     */
    public class ThreadPreLoader extends AsyncTask<Object, String, Void>
	{
		private ProgressDialog mDialog;
		/**
		 * Kept so the progress dialog can be built on this activity's window.
		 */
		private Activity mActivity;
		
		public ThreadPreLoader(Activity activity)
		{
			mActivity = activity;
		}

		protected void onPreExecute() 
		{
			// onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
			// while the post is in progress.
			mDialog = new ProgressDialog(mActivity);
			mDialog.setMessage("Connecting to server...");
			mDialog.show();
		}
		@Override
		protected Void doInBackground(Object... args) 
		{
		
			boolean result;
			result = post_registration();
			// The dialog is dismissed either way; updatecontent runs only when post_registration
			// returned true, meaning a response body was read, and otherwise the user is told.
			if(result)
			{
				onPostExecute();
			}
			else
			{
				mDialog.dismiss();
				// The toast is posted through runOnUiThread because doInBackground runs on a
				// worker thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(infoActivity.this, "Failed to connect . Check internet connection!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		    return null;
		}
		protected void onProgressUpdate(String msg)
		{
			// Replaces the progress dialog's text with the given message.
			mDialog.setMessage(msg);
		}
		protected void onPostExecute() 
		{
			mDialog.dismiss();
			updatecontent();
		}
	}
    
    private void updatecontent()
	{
    	// Posts through the main-looper handler that register_data assigns, so register_data must
    	// run before this is reached.
    	handler.post(new Runnable(){
			public void run()
			{	
			}
		});	
	}
}
