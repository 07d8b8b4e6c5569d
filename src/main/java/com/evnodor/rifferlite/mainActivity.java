/*
 * Runs a single-screen prompt-and-picture game built from three stacked layouts (an intro panel,
 * an animation panel and a play panel), switched by changing their visibility. At start it opens
 * the database, takes the prompt and image cursors, and fills lists of their row positions on
 * background threads. Each list has a "dup" pool; picks are removed from the pool, so rows do not
 * repeat until the pool runs low and is refilled. The R buttons play a frame animation from a
 * worker thread that posts to the main thread, then show two random images. Tapping the play
 * prompt text plays a clip and shows a random prompt for five seconds while the buttons are
 * disabled.
 */
package com.evnodor.rifferlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class mainActivity extends Activity{
	
	private TextView description,click_to_continue_txt,prompt_txt,info_txt,
					 play_prompt_txt, play_info_txt, play_title;
	
	private ImageView r_btn,play_r_btn,img_1,img_2,animation_img, play_riffer_title;
	private RelativeLayout mainrl1,mainrl2,mainrl3;
	/**
	 * prompt_num and img_num hold every row position 0..count-1 of the prompt and image cursors;
	 * the dup_ lists are the pools still open for drawing, shrunk by each pick and refilled from
	 * the full lists.
	 */
	private ArrayList<Integer> prompt_num,img_num,dup_prompt_num,dup_img_num;
	private InputStream is;
	public static MediaPlayer player;
	/**
	 * Opened in onCreate and closed in onDestroy, so both cursors are read only between those two
	 * calls.
	 */
	DBAdapter db=new DBAdapter(this);
	Cursor prompt_txt_cursor;
	Cursor image_cursor;
	Context mContext;
	int prompt_tbl_row_size,image_tbl_row_size;
	
	/**
	 * Bound to the main looper so worker threads can hand view changes back to the UI thread
	 * through post.
	 */
	private Handler handler = new Handler (Looper.getMainLooper());
	/**
	 * play_sound indexes this array: 0 is the clip started on the first animation frame, 1 is the
	 * clip for a new prompt.
	 */
	private int[] mp_list={R.raw.long_crush,R.raw.prompt};
	MediaPlayer mplayer=null;
	private AudioManager amanager;
	Random randomGenerator=new Random();
	Random randomGeneratorImg=new Random();
	private AdView adview;
	Typeface face;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        mContext = this;
        
        prompt_num = new ArrayList<Integer>();
        img_num = new ArrayList<Integer>();
        dup_prompt_num = new ArrayList<Integer>();
        dup_img_num = new ArrayList<Integer>();
        
        // Must come before get_prompt and get_img, which read from the open database.
        db.open();
        
        prompt_txt_cursor=db.get_prompt();
        startManagingCursor(prompt_txt_cursor);
        
        // The count is stored in a field because the thread below reads it to build the index
        // list.
        prompt_tbl_row_size=prompt_txt_cursor.getCount();

        // Fills prompt_num with 0..count-1 and copies it into the pool; for three rows both lists
        // become [0, 1, 2]. The click handlers later draw from these lists.
        Thread arraylist_Thread = new Thread() { 
			public void run() {
				
				for(int i=0; i<prompt_tbl_row_size; i++){
					prompt_num.add(i);
				}
				dup_prompt_num.addAll(prompt_num);
				}
		};
		arraylist_Thread.start();

        image_cursor = db.get_img();
        startManagingCursor(image_cursor);
        
        image_tbl_row_size = image_cursor.getCount();
    	System.out.println("image size is this on main activity+++++++++"+image_tbl_row_size);
        
        // Same as the prompt lists, but for image rows, which animation_func draws from in pairs.
        Thread img_arraylist_Thread = new Thread() { 
			public void run() {
				
				for(int i=0; i<image_tbl_row_size; i++){
					img_num.add(i);
					}
				dup_img_num.addAll(img_num);
				}
		};  
		img_arraylist_Thread.start();
		
		
        //Load font from assets
        face = Typeface.createFromAsset(getAssets(), "Courier.ttf");
        
        //create object for Text
        description = (TextView) findViewById(R.id.description);
        click_to_continue_txt = (TextView) findViewById(R.id.click_to_continue_txt);
        prompt_txt = (TextView) findViewById(R.id.prompt_txt);
        info_txt = (TextView) findViewById(R.id.info_txt);
        r_btn = (ImageView) findViewById(R.id.r_btn);
        
        play_prompt_txt = (TextView) findViewById(R.id.play_prompt_txt);
        play_info_txt = (TextView) findViewById(R.id.play_info_txt);
        play_r_btn =  (ImageView) findViewById(R.id.play_r_btn);
        
        //set color and font to Text
        
        click_to_continue_txt.setTextColor(Color.RED);
        click_to_continue_txt.setTypeface(face, Typeface.BOLD);
        
        prompt_txt.setTextColor(Color.RED);
        prompt_txt.setTypeface(face, Typeface.BOLD);
        
        info_txt.setTextColor(Color.RED);
        info_txt.setTypeface(face, Typeface.BOLD);
        
        play_prompt_txt.setTextColor(Color.RED);
        play_prompt_txt.setTypeface(face, Typeface.BOLD);
        
        play_info_txt.setTextColor(Color.RED);
        play_info_txt.setTypeface(face, Typeface.BOLD);
        
        img_1 = (ImageView) findViewById(R.id.img_1);
        img_2 = (ImageView) findViewById(R.id.img_2);
        
        animation_img = (ImageView) findViewById(R.id.animation_image);
        play_riffer_title = (ImageView) findViewById(R.id.play_riffer_title);
        play_title = (TextView) findViewById(R.id.play_title);
        play_title.setTextColor(Color.RED);
        play_title.setTypeface(face, Typeface.BOLD);
        
        //load layouts
        
        mainrl1 = (RelativeLayout) findViewById(R.id.mainrl1);
        mainrl2 = (RelativeLayout) findViewById(R.id.mainrl2);
        mainrl3 = (RelativeLayout) findViewById(R.id.mainrl3);
        
        // Only the intro panel shows at start; the buttons below swap to the animation and play
        // panels.
        mainrl2.setVisibility(View.GONE);
        mainrl3.setVisibility(View.GONE);
        
        click_to_continue_txt.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				// Hides just the description and this label; the rest of the intro panel stays
				// visible.
				description.setVisibility(View.INVISIBLE);
				click_to_continue_txt.setVisibility(View.INVISIBLE);
			}
		});
        
        prompt_txt.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				
			}
		});
        
        info_txt.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
				
				Intent info=new Intent(mainActivity.this,infoActivity.class);
				startActivity(info);
			}
		});
        
        r_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				
				// Needs at least two images, because the animation ends by drawing two different
				// rows, one for img_1 and one for img_2.
				if(img_num.size() > 1){
					
					// The animation panel is made visible before animation_func starts posting
					// frames into animation_img.
					animation_img.setImageResource(R.drawable.animation_1);
					mainrl1.setVisibility(View.GONE);
					mainrl3.setVisibility(View.GONE);
					mainrl2.setVisibility(View.VISIBLE);
					animation_func();
					
				}
				
			}
		});
         
        play_prompt_txt.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				

				// With an empty prompt table the click does nothing.
				if(prompt_num.size() > 0){
				
					// An empty pool is refilled, so each prompt appears once per cycle: with three
					// prompts, three clicks show all three in random order and the fourth click
					// starts a new cycle.
					if(dup_prompt_num.size() == 0){
						
						dup_prompt_num.addAll(prompt_num);
						
					}
					
					// randomInt is a position in the pool and randomPos is the cursor row stored
					// there; remove(int) below drops that position, not a matching value.
					int randomInt=randomGenerator.nextInt(dup_prompt_num.size());
					int randomPos = dup_prompt_num.get(randomInt);
					
					dup_prompt_num.remove(randomInt);
					
					play_sound(1);
					
					random_prompt_func(randomPos);
				}	
			}
		});
        
        play_info_txt.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				Intent info=new Intent(mainActivity.this,infoActivity.class);
				startActivity(info);
				
			}
		});
        
        play_r_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same guard as the intro R button, but the animation panel starts from the bg
				// frame instead of the first animation frame.
				if(img_num.size() > 1){
				
					animation_img.setImageResource(R.drawable.bg);
					mainrl1.setVisibility(View.GONE);
					mainrl3.setVisibility(View.GONE);
					mainrl2.setVisibility(View.VISIBLE);
					animation_func();
				
				}
				
			}
		});
        
        AdManager.setTestDevices( new String[] {  
                "emulator",             // Android emulator  
                
            } ); 
        
        AdManager.setTestDevices( new String[] {  
                "610288E5B4C3AD3A54E7F3D9418F0D0A",
                 // test device  
                
            } ); 
        
        adview=(AdView) this.findViewById(R.id.main_ad_position_top);
        
        // Asks for a banner ad after the test-device lists above have been set.
        adview.requestFreshAd();
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Frees the last clip's player; play_sound also releases the player before each new clip,
    	// so at most one exists.
    	if(mplayer!=null)
    	{
    		mplayer.release();
    		mplayer=null;
    	}
    	db.close();
    }
    
    /**
     * Reads the stream line by line, inserts each line as a prompt row through db.add_prompt_txt,
     * and returns all lines joined with a newline after each. The stream is closed in finally; if
     * a read fails, the error is printed and the text read so far is returned.
     */
    public String convertStreamToString(InputStream is) {
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	    StringBuilder sb = new StringBuilder();
    	    String line = null;
    	    
    	    
    	    try {
    	        while ((line = reader.readLine()) != null)
    	        {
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
    
    private void play_sound(int index){
		
		
		try 
		{
			// Any earlier clip is released first, so a new click cuts off the previous sound.
			if(mplayer!=null)
			{
				mplayer.release();
				mplayer=null;
				
			}
			
			amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Sets playback to the ring stream's relative level; the cast comes before the
			// division so it is not integer division. For example, a ring volume of 5 out of a
			// maximum of 7 gives 0.714 on both channels.
			float vol=(float)amanager.getStreamVolume(AudioManager.STREAM_RING)/amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
			
			mplayer=MediaPlayer.create(mainActivity.this,mp_list[index]);
			mplayer.setVolume(vol,vol);
			mplayer.start();
			
			
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	
	}
    
 /**
  * A worker thread ticks every 100 ms for fifteen ticks (0 through 1400) and posts each tick's
  * time. Only multiples of 200 change the frame, which gives frames 1, 2, 3, 4, 3, 2, 1 and then
  * bg, for about 1.5 s in all. Sleeping off the main thread keeps the UI responsive.
  */
 public void animation_func(){
		
		Thread animation_thread = new Thread() {
			
			@Override
			public void run() {
				try {
					int waited = 0;
					
					
					while(waited < 1500) 
					{
						// Each posted Runnable needs its own final copy of the tick time, because
						// waited keeps changing after the post.
						final int frameTime = waited;
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								
								if(frameTime == 0){
								
									play_sound(0);
									animation_img.setImageResource(R.drawable.animation_1);
								}else if(frameTime == 200){
								
									animation_img.setImageResource(R.drawable.animation_2);
								}else if(frameTime == 400){
								
									animation_img.setImageResource(R.drawable.animation_3);
								}else if(frameTime == 600){
								
									animation_img.setImageResource(R.drawable.animation_4);
								}else if(frameTime == 800){
								
									animation_img.setImageResource(R.drawable.animation_3);
								}else if(frameTime == 1000){
								
									animation_img.setImageResource(R.drawable.animation_2);
								}else if(frameTime == 1200){
								
									animation_img.setImageResource(R.drawable.animation_1);
								}else if(frameTime == 1400){
								
									animation_img.setImageResource(R.drawable.bg);
								}
							}
						});
						
						sleep(100);
						waited += 100;
					}
				
				
				
				} catch (InterruptedException e) {
					
					
				} finally{
					
					// Runs after the loop ends or is interrupted: it switches to the play panel
					// and fills both image views.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							mainrl1.setVisibility(View.GONE);
							mainrl2.setVisibility(View.GONE);
							mainrl3.setVisibility(View.VISIBLE);
							
							// The pool is refilled when one or no rows remain, so both draws below
							// find a row and the two views get different rows. With three images,
							// the first run leaves one row; the next run refills to three and
							// again leaves one.
							if(dup_img_num.size() <= 1){
	 
								dup_img_num.clear();
								dup_img_num.addAll(img_num);
							}	

							int random_img_1 = randomGeneratorImg.nextInt(dup_img_num.size());
							int random_pos = dup_img_num.get(random_img_1);

							dup_img_num.remove(random_img_1);
							
							new_img_show(random_pos, img_1);
							
							int random_img_2 = randomGeneratorImg.nextInt(dup_img_num.size());
							int random_pos_2 = dup_img_num.get(random_img_2);

							dup_img_num.remove(random_img_2);
							
							new_img_show(random_pos_2, img_2);
							
						}
					});
					
				}
			}
		}; 
		animation_thread.start();
 }
    
 /**
  * Reads the image row: column 1 holds the file name, column 2 the image bytes, and column 3 a
  * flag. A flag of 0 means a raw resource named after the file; any other value means the stored
  * bytes are decoded.
  */
 private void new_img_show(int img_pos, ImageView img){
	 
	 image_cursor.moveToPosition(img_pos);
		
	 String image_name = image_cursor.getString(1);
	 byte[] img_bytes = image_cursor.getBlob(2);
	 
	 int flag = image_cursor.getInt(3);
	 
	 if(flag == 0){
		 
		 // Drops everything from the first dot onward, so "cat.png" gives "cat"; the name must
		 // contain a dot, or substring gets -1 and throws.
		 int dot_index = image_name.indexOf(".");
		 String img_name = image_name.substring(0, dot_index);
		 
		 // getIdentifier returns 0 when no raw resource has that name.
		 int resId = mContext.getResources().getIdentifier(img_name, 
				 "raw", mContext.getPackageName());
		 
		 img.setImageResource(resId);
	 }else{
		 
		 ByteArrayInputStream imageStream = new ByteArrayInputStream(img_bytes);
		 // decodeStream returns null when the bytes are not a readable image.
		 Bitmap theImage = BitmapFactory.decodeStream(imageStream); 
		 
			img.setImageBitmap(theImage);  
	 }
	 
 }
 
 /**
  * The loop body runs once: waited goes from 0 to 5000 after a single 5 s sleep. So the prompt
  * text shows for five seconds with both buttons disabled. After that, finally fades the title
  * image back in, and a second thread re-enables the buttons one second later.
  */
 public void random_prompt_func(final int randomint){
	 
	 Thread prompt_thread = new Thread() {
			
			@Override
			public void run() {
				try {
					int waited = 0;
					
					while(waited < 5000) 
					{
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								
								
								play_prompt_txt.setEnabled(false);
								play_r_btn.setEnabled(false);
								play_r_btn.setImageResource(R.drawable.r_btn_disable);
								play_riffer_title.setVisibility(View.GONE);
								play_title.setVisibility(View.VISIBLE);
								
								// randomint is the cursor row picked in the click handler; column
								// 1 holds the prompt text.
								prompt_txt_cursor.moveToPosition(randomint);
								
								play_title.setText(prompt_txt_cursor.getString(1));
								
							}
						});
						
						sleep(5000);
						waited += 5000;
					}
				
				
				
				} catch (InterruptedException e) {
					
					
				} finally{
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							// A one-second fade-in that slows as it ends, played on the title
							// image as it comes back.
							Animation fadeIn = new AlphaAnimation(0, 1);
							fadeIn.setInterpolator(new DecelerateInterpolator());
							fadeIn.setDuration(1000);

							Animation fadeOut = new AlphaAnimation(1, 0);
							fadeOut.setInterpolator(new AccelerateInterpolator());
							fadeOut.setStartOffset(1000);
							fadeOut.setDuration(1000);
							
							
							play_title.setVisibility(View.GONE);
							play_riffer_title.startAnimation(fadeIn);
							play_riffer_title.setVisibility(View.VISIBLE);
							
							// Waits out the one-second fade-in before re-enabling the buttons, so
							// a new prompt cannot start mid-fade.
							Thread threadtime=new Thread(){
								
								public void run(){
									
									try
									{
										Thread.sleep(1000);
										
									}
									catch(Exception e){
										
										e.printStackTrace();
									}
									finally{
										
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												
												play_prompt_txt.setEnabled(true);
												play_r_btn.setEnabled(true);
												// Puts back the normal button image that was swapped
												// for the disabled one while the prompt showed.
												play_r_btn.setImageResource(R.drawable.menu_button_selector);
												
											}
										});
										
									}
								}
							};
							
							threadtime.start();
							
							
						}
					});
					
				}
			}
		}; 
		prompt_thread.start();
	 
 }
    
}
