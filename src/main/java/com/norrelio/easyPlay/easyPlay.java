/*
 * Plays media from folders on a storage device: either a sorted, looping list of videos, or a
 * music list with a photo slideshow drawn on the same surface. The folders and options come from
 * JSON settings, taken either from the launching intent or fetched by a REST worker thread. A
 * weekly schedule in those settings becomes screen-on and screen-off tasks. A message-driven roll
 * call fires each task, which puts the display into or out of standby and starts or stops
 * playback. Changes to player and schedule state travel as messages to m_handler, while the
 * slideshow draws on its own daemon thread and REST calls run on the worker thread.
 */
package com.norrelio.easyPlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.norrelio.adapi.android.AdapiActivity;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class easyPlay extends AdapiActivity {
	/**
	 * @brief Debug stuffs
	 **/
	private static final boolean DEBUG = false;
	/**
	 * Debug trace, emitted at error level with a ">>>" prefix, and only when DEBUG is true.
	 */
	private static void Logd(String msg)
	{
		if(DEBUG)
			Log.e(TAG, ">>>"+msg);
	}

	/**
	 * Logs unconditionally, unlike Logd.
	 */
	private static void Loge(String msg)
	{
		Log.e(TAG, msg);
	}
	
	
	/**
	 * @brief Raw display size query for AmLogic
	 **/
	private class AmLogicBackdoor
	{
		private Context m_context;
		/**
		 * @brief Construct.
		 * @param[in] context Context to retrieve display size.
		 **/
		public AmLogicBackdoor(Context context) { m_context = context; }
		/**
		 * @brief Get video display size.
		 * @return a point object which x/y represents the width/height.
		 **/
		public Point getRawSize()
		{
			/* calculate real display size */
			int w = 0;
			int h = 0;
			// Looks up getRawWidth and getRawHeight on Display by reflection; if either is absent
			// or fails, the exception is swallowed and w and h stay 0, which the SVImagePlayer
			// constructor treats as no size and so keeps its defaults.
			try {
				Display dsp = getWindowManager().getDefaultDisplay();
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				Method getRawHeight = Display.class.getMethod("getRawHeight");
				w = ((Integer) getRawWidth.invoke(dsp)).intValue();
				h = ((Integer) getRawHeight.invoke(dsp)).intValue();
			} catch (Exception e) { }
			/* rotate if needed */
	        if (m_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	// In portrait orientation the two values are swapped before they are returned.
	        	int tmp = w;
	        	w = h;
	        	h = tmp;
	        }
	        return new Point(w,h);
		}
	}
    /**
     * Set in onCreate before the FolderPlayer is built, because the SVImagePlayer constructor
     * reads it.
     */
    private AmLogicBackdoor m_amlBackdoor = null;
	
	
	/**
	* @brief List for the Weekly Timer
	**/
	private class WeeklyTimer
	{
		public int m_taskId = 0;		/* who to do */
		public long m_time = 0;			/* when to do */
		/**
		 * @brief Constructor, which add a new task
		 * @param[in] tm the weekly time that this task should do.
		 * @param[in] task id.
		 **/
		public WeeklyTimer(long tm, int taskId)
		{
			m_time = tm;
			m_taskId = taskId;
			Logd("Add new task ("+taskId+") at "+(tm/(24*60*60))+" "+(tm%(24*60*60)));
		}
		
		/**
		* @brief try to activate a task
		* @param[in] now now (current weekly time)
		* @return the time to the next task triggering
		**/
		public long tryTask(long now) 
		{
			// Weekly times are seconds from Sunday 00:00, so 0 to 604799. When now differs from
			// this task's time, the result is the seconds until that time, pushed forward a week
			// if it has passed: task 3600 with now 7200 gives -3600+604800 = 601200. When they
			// match, the task is posted as MSG_DO_TASK with its id in arg1 and a full week is
			// returned.
			long next_day = 0;
			if(now != this.m_time) {
				next_day = this.m_time-now;
				if(next_day<=0) next_day += 24*60*60*7;
			}
			else {
				Message msg = Message.obtain(m_handler, MSG_DO_TASK, m_taskId, 0);
				m_handler.sendMessage(msg);
				next_day = 24*60*60*7;
			}
			return next_day;
		}
	}
	/**
	 * Filled by addTask while settings are parsed, walked by doTaskRollCall, and cleared by
	 * doUninitialize.
	 */
	private LinkedList<WeeklyTimer> m_tasks = new LinkedList<WeeklyTimer>();
	private long m_rollCallAt = -1;	/* weekly time the pending roll call is set for, -1 for none */
    static final int TASKID_NOP = 0;
    /**
     * Screen-on and screen-off are opposites that sum to TASKID_NOP; addTask relies on this to
     * detect a pair that cancels.
     */
    static final int TASKID_SCREEN_ON = 1;
    static final int TASKID_SCREEN_OFF = -1;

	/**
	 * @brief Parse the formatted weekly time string
	 * @param[in] wd which day.
	 * @param[in] tms which time.
	 * @return the seconds from 00:00:00 Sunday. -1 if parse failed
	 **/
	private static long parseWeeklyTime(long wd, String tms)
	{
		// Only "HH:MM" with exactly two parts is parsed; any other shape returns -1, as does a
		// part that is not a number.
		String timeArr[] = tms.split(":");
		long time = -1;
		if(timeArr.length==2) {
			Long tmn[] = new Long[2];
			for(int i = 0;i<2;i++) {
				// Leading zeros are stripped and an emptied part counts as 0, so "00" becomes 0.
				timeArr[i] = timeArr[i].replaceAll("^0*", "");
				try {
					tmn[i] = timeArr[i].length()>0 ? Long.parseLong(timeArr[i]) : 0;
				} catch(NumberFormatException e) {
					return -1;	/* a part that is not a number fails the parse */
				}
			}
			// Minutes over 59 carry into hours and hours over 23 carry into the day, which wraps
			// modulo 7. Monday (1) "09:30" gives 9*3600+30*60+86400 = 120600, while Saturday (6)
			// "24:00" becomes day 0, hour 0, so it equals Sunday 00:00, which is 0.
			tmn[0] += tmn[1]/60;
			tmn[1] = tmn[1]%60;
			wd = wd + tmn[0]/24;
			wd%=7;
			tmn[0] = tmn[0]%24;
			time = tmn[0]*60*60 + tmn[1]*60;
			time += wd*(24*60*60);
		}
		return time;
	}


	public static long getCurrentWeeklyTime()
	{
		/* get now time */
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		// DAY_OF_WEEK minus SUNDAY gives 0 for Sunday up to 6 for Saturday, so Tuesday 13:05:10
		// gives (2*24+13)*3600+5*60+10 = 219910.
		return ((cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY)*24+cal.get(Calendar.HOUR_OF_DAY))*3600+cal.get(Calendar.MINUTE)*60+cal.get(Calendar.SECOND);
	}
	/**
	 * @brief Add a task into the list, or remove an opposite task at the same time
	 * @param[in] wd which day should do.
	 * @param[in] tms which time should do. in format HH:MM
	 * @param[in] taskId task to do.
	 * @return the weekly time of the task
	 **/
	private long addTask(long wd, String tms, int taskId)
	{
		// tm is -1 when the time string fails to parse, and it is still compared and stored as it
		// stands.
		long tm = parseWeeklyTime(wd, tms);
		Logd("addTask(weekday= "+wd+", start = "+tms+", task = "+taskId+", time = "+tm+")");
		
		/* remove same task */
		ListIterator<WeeklyTimer> it = m_tasks.listIterator();
		// An existing task at the same second with the opposite id cancels the new one: the old
		// task is removed, the new one is not added, and the method returns at once, so the
		// iterator is never used after the removal. An existing screen-on at time 0 is kept, yet
		// the new opposite task is still dropped.
		while(it.hasNext()) {
			WeeklyTimer ot = it.next();
			if(tm == ot.m_time && (ot.m_taskId+taskId)==TASKID_NOP) {
				if(ot.m_time==0 && ot.m_taskId==TASKID_SCREEN_ON)
					Logd("Workaround: SAT-24-off will kill SUN-00-ON, THIS SHOULD BE REWRITED");
				else { 
					m_tasks.remove(ot);
					Logd("Task("+ot.m_time+","+ot.m_taskId+") removed");
				}
				return tm;
			}
		}
		
		/* insert new */
		m_tasks.add(new WeeklyTimer(tm, taskId));
		// The weekly time is returned whether the task was added or cancelled; configureByJS2 uses
		// it to test whether the current moment lies inside a schedule slot.
		return tm;
	}
	
	/**
	* @brief Do Task Rollcalling
	**/
	private void doTaskRollCall()
	{
		/* get now time */
		long now = getCurrentWeeklyTime();
		// A roll call delivered late, the main thread being busy, takes the second it was set
		// for, so the tasks due then still fire.
		if(m_rollCallAt>=0) now = m_rollCallAt;
		Logd("NOW: "+now);
		
		// min_wt starts as the seconds to the next midnight, which caps any wait at one day, and
		// each task lowers it to its own distance while due tasks fire. wt is how far the clock
		// has run past now. If that lag exceeds min_wt, now moves on by min_wt and the lag is kept
		// as the wait; otherwise the wait is min_wt less the lag. For example, now 120600 with a
		// task at 122400 gives min(52200, 1800) = 1800, and a clock at 120602 leaves a 1798 s
		// wait.
		long wt = 0;
		while(true) {
			/* try every task */
			long min_wt = (now/(24*60*60)+1)*(24*60*60)-now; /* wait till next midnight */
			ListIterator<WeeklyTimer> it = m_tasks.listIterator();
			while(it.hasNext()) {
				wt = it.next().tryTask(now);
				if(wt<min_wt) min_wt = wt;
			}
			/* wait for next triggering time */
			wt = getCurrentWeeklyTime() - now;
			if(wt>min_wt) now += min_wt;
			else wt = min_wt-wt;
			if(wt>=0) break;
		}
		
		/* do next task rollcalling */
		Logd("wait "+wt+" s");
		// The target second is kept modulo a week. In the example, (120602+1798) gives 122400,
		// which the next roll call uses as now, so the task at 122400 matches exactly.
		m_rollCallAt = (getCurrentWeeklyTime()+wt)%(24*60*60*7);
		m_handler.sendEmptyMessageDelayed(MSG_TASK_TIMER, wt*1000);
	}
    

    /**
     * Only the change from 0 to 1 and from 1 to 0 acts.
     */
    private int m_ScreenOnCount = 0;    /* number of overlapping screen-on periods */
	/**
	 * Overlapping schedule slots are counted, so only the first on and the last off act. With
	 * slots 09:00-12:00 and 11:00-14:00, the count goes 1 (real on), 2, 1, 0 (real off). Standby
	 * requests are queued on the REST worker, and playback stops or starts with them.
	 */
	private void doTask(int taskId)
	{
		switch(taskId) {
		case TASKID_SCREEN_OFF:
			if(--m_ScreenOnCount==0) {
				Logd("Do Screen OFF");
				m_RAPIHandler.doTask(RestAPIThread.SET_STANDBY);
				if(m_folder!=null) m_folder.stop();
			} else Logd("Dummy Screen OFF");
			break;
		case TASKID_SCREEN_ON:
			if(m_ScreenOnCount++==0) {
				Logd("Do Screen ON");
				m_RAPIHandler.doTask(RestAPIThread.UNSET_STANDBY);
				if(m_folder!=null) m_folder.start();
			} else Logd("Dummy Screen ON");
			break;
		}
	}
	

	/*****************************************************************************************************
	 * MediaViewer on_demand things
	 ****************************************************************************************************/
	static final int MSG_INITIALIZE = 1;
	static final int MSG_INITIALIZE_CONT = 2;
	static final int MSG_START_CONT = 3;
	static final int MSG_NEXT_AV = 4;
	static final int MSG_VIDEOEND_CHECK = 7;
	static final int MSG_UNINITIALIZE = 8;
	static final int MSG_QUIT = 9;
	static final int MSG_DO_TASK = 102;
	static final int MSG_TASK_TIMER = 101;
	/**
	 * Written by the intent path or the REST callbacks, and read on the main thread.
	 * Initialization needs both m_settings and m_basePath set; doInitialize clears them once used.
	 */
	private static String m_settings = null;
	private static String m_basePath = null;
	private static final String TAG = "easyPlay";
    
	/**
	 * Created with no explicit looper while the activity is being constructed, so its messages run
	 * on that thread, one at a time.
	 */
	Handler	m_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_TASK_TIMER:
				doTaskRollCall();
				break;
			case MSG_DO_TASK:
				doTask(msg.arg1);
				break;
			case MSG_INITIALIZE:
				Logd("RESET event received !!!!!!");
				doInitialize(false);
				break;
                        // Posted every 200 ms by FolderPlayer.start until the surface exists.
                        case MSG_START_CONT:
                                Logd("RETRY_START event received !!!!!!");
                                m_folder.start();
                                break;
			// Posted by onCompletion and by playAV after a clip fails to start.
			case MSG_NEXT_AV:
				m_folder.playAV();
				break;
			// arg1 is the clip number the check was scheduled for; checkVideoEnd ignores numbers
			// that no longer match.
			case MSG_VIDEOEND_CHECK:
				m_folder.checkVideoEnd(msg.arg1);
				break;
			// The fetch of the base path and the fetch of the settings each post this message, so
			// only the one arriving second finds both values set and initializes.
			case MSG_INITIALIZE_CONT:
				if(m_settings!=null && m_basePath!=null) {
					doInitialize(true);
				}
				break;
			case MSG_UNINITIALIZE:
				doUninitialize();
				break;
			// Posted by onDestroy and by any REST failure. It ends the slideshow daemon, ends the
			// worker loop and wakes it from its sleep, tears down, and finishes the activity.
			case MSG_QUIT:
				m_folder.m_imager.quit();
				m_RAPIHandler.m_continue = false;
				m_RAPIHandler.interrupt();	/* out of its idle sleep */
				doUninitialize();
				Logd("got request - QUIT, call finish()");
				finish();
				break;
			}
		}
	};
	
	
	/**
	 * USB plugin EVT
	 */
	private class USBEventReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			// Resets only while resumed. The two messages are queued in order, so teardown runs
			// before settings are loaded again.
			if(m_foreGroundRunning == true) {
				Logd("USBEvent Received, reset player");
				m_handler.sendEmptyMessage(MSG_UNINITIALIZE);
				m_handler.sendEmptyMessage(MSG_INITIALIZE);
			}
		}
	}
	USBEventReceiver m_evtListener = null;
	
	
	/**
	 * A sorted snapshot of the matching names in one folder, with a cursor; cur, peek and next
	 * return full paths, or null when there is no entry.
	 */
	private class PlayList
	{
		private String m_path = "";
		private String m_fnames[] = null;
		private int m_cur = -1;
		private boolean m_looping = false;
		public void reset()
		{
			m_path = "";
			m_fnames = null;
			m_cur = -1;
			m_looping = false;
		}
		public boolean init(String path, boolean looping, FilenameFilter filter)
		{
			if(path!=null && path.startsWith("file://"))
				path = path.substring(7);
			File l_baseFile = new File(path);
			if(!l_baseFile.exists()) return false;
			/* replace all contents */
			m_path = path;
			m_fnames = l_baseFile.list(filter);
			if(m_fnames==null) m_fnames = new String[0];	/* a file or an unreadable folder lists nothing */
			// Sorting makes playback follow name order.
			Arrays.sort(m_fnames);
			m_looping = looping;
			m_cur = 0;
			return (m_fnames.length>0);
		}
		/**
		 * With looping the index wraps to 0: with 3 names and m_cur at 2, the result is 0. Without
		 * looping it can reach length, which the callers report as null.
		 */
		private int getNextPos()
		{
			int c = m_cur+1;
			if(m_looping) c %= m_fnames.length;
			return c;
		}
		/**
		 * Returns the path after the current one without moving the cursor; FolderPlayer uses it
		 * to prepare the next clip ahead.
		 */
		public String peek()
		{
			String r = null;
			if(m_fnames!=null) {
				int c = getNextPos();
				if(c<m_fnames.length) r = m_path+"/"+m_fnames[c];
			}
			return r;
		}
		public String cur()
		{
			// null before init, and also after reset, and whenever the cursor has run past the
			// end.
			return (m_fnames!=null && m_cur<m_fnames.length ? m_path+"/"+m_fnames[m_cur] : null);
		}
		public String next()
		{
			String r = null;
			if(m_fnames!=null) {
				m_cur = getNextPos();
				if(m_cur<m_fnames.length) r = m_path+"/"+m_fnames[m_cur];
			}
			return r;
		}
		public int length()
		{
			return (m_fnames!=null ? m_fnames.length:0);
		}
	}
	
	/**
	 * The still-image side that FolderPlayer drives; SVImagePlayer is the one implementation here.
	 */
	private abstract class ImagePlayer {
		public abstract void quit();
		public abstract void resize(int w, int h);
		public abstract void uninitialize();
		public abstract View getView();
		public abstract boolean initialize(String path, boolean looping, FilenameFilter filter);
		public abstract void configure(long dur, boolean fit_meet, boolean fit_noexpand, int effect);
		public abstract void start();
		public abstract void stop();
	}
	
	
	/**
	 * Draws a timed slideshow on a SurfaceView from its own daemon thread. Two bitmap slots
	 * alternate: after each draw, the top slot is switched and the next image is preloaded into
	 * it, while the other slot keeps the image just shown so the next transition can fade or cover
	 * it.
	 */
	private class SVImagePlayer extends ImagePlayer
	{
		/**
		 * Drawing area in pixels. It falls back to 1280x720 until the raw display size or
		 * onSizeChanged supplies one.
		 */
		public int m_vwd = 1280;
		public int m_vht = 720;
		private boolean m_fit_meet = true;
		private boolean m_fit_noexpand = true;
		private long m_iDur = 5000;
		private int m_transEffect = 1;
		private PlayList m_list = new PlayList();
		private SurfaceView m_view = null;
		private boolean m_continue = true;
		private SurfaceHolder m_holder = null;
		
		public SVImagePlayer(SurfaceView view)
		{
			/* backdoor query */
			if(m_amlBackdoor != null) {
				Point vwh = m_amlBackdoor.getRawSize();
				if(vwh.x > 0 && vwh.y > 0) {
					m_vwd = vwh.x;
					m_vht = vwh.y;
				}
			}
			m_view = view;
			if(m_view!=null) m_holder = m_view.getHolder();
			m_holder.setFormat(PixelFormat.RGBA_8888);
		}
		
		public View getView() { return m_view; }

		public void resize(int w, int h) {
			m_vwd = w;
			m_vht = h;
		}
		
		public void configure(long dur, boolean fit_meet, boolean fit_noexpand, int effect)
		{
			m_iDur = dur;
			m_fit_meet = fit_meet;
			m_fit_noexpand = fit_noexpand;
			m_transEffect = effect;
		}
		
		/**
		 * True only when the folder exists and holds at least one matching image.
		 */
		public boolean initialize(String path, boolean looping, FilenameFilter filter)
		{
			return (m_list.init(path, looping, filter) && m_list.length()>0);
		}
		
		public void uninitialize()
		{
			Loge("SVImagePlayer.uninitialize()\n");
			// stop() waits for any draw in progress to end, so no bitmap is recycled while it is
			// being painted.
			stop();
			for(int i = 0;i<m_bmpBuf.length;i++) {
				if(m_bmpBuf[i]!=null && !m_bmpBuf[i].isRecycled()) {
					m_bmpBuf[i].recycle();
					System.gc();
					m_bmpBuf[i] = null;
				}
			}
			m_list.reset();
		}
		
		public void quit()
		{
			// Ends the daemon loop for good; the interrupt cuts short whichever sleep it is in.
			m_continue = false;
			m_daemon.interrupt();	/* out of its idle sleep */
		}
		
		
		/**
		 * Centers the image in sr. If noexpand is set and the image already fits, it keeps its own
		 * size; otherwise it is scaled to touch the tighter side, keeping its aspect. An 800x600
		 * image in 1280x720 stays 800x600 at left 240 and top 60 with noexpand; without noexpand
		 * it becomes 960x720 at left 160.
		 */
		private void fitRect_meet(int iw, int ih, RectF sr, boolean noexpand)
		{
			float w = sr.width(), h = sr.height();
			if(noexpand && !(iw>w || ih>h)) {
				w = iw;
				h = ih;
			}
			else if((iw*h)>(ih*w))
				h = ((ih*w)/iw);
			else	w = ((iw*h)/ih); 
			float t = (sr.height()-h)/2;
			float l = (sr.width()-w)/2;
			sr.set(l, t, l+w, t+h);
		}
		
		/**
		 * A null bmp paints the top slot. A null rect fills the whole view, fitted when m_fit_meet
		 * is set and stretched when it is not. alpha ranges over 0 to 255 and is set on the shared
		 * Paint.
		 */
		public void paintBmp(Canvas canvas, Bitmap bmp, RectF rect, int alpha)
		{
			if(canvas==null) return;
			if(bmp==null) bmp = m_bmpBuf[m_bmpTop];
			int iw = bmp.getWidth();
			int ih = bmp.getHeight();
			m_drawPainter.setAlpha(alpha);
			m_drawPainter.setAntiAlias(true);
			/* fit it if no rect supported */
			if(rect==null) {
				rect = new RectF(0,0,m_vwd,m_vht);
				if(m_fit_meet) fitRect_meet(iw, ih, rect, m_fit_noexpand);
			}
			canvas.drawBitmap(bmp, new Rect(0,0,iw,ih), rect, m_drawPainter);
		}
		
		/**
		 * Index 0 or 1, switched with &1; m_bmpTop marks the slot being shown or loaded.
		 */
		private Bitmap m_bmpBuf[] = {null, null};
		private String m_bmpBufFn[] = {"", ""};
		private int m_bmpTop = 0;
		private RectF m_lastRect = null;
		private RectF m_drawRect = new RectF();
		private Paint m_drawPainter = new Paint();
		BitmapFactory.Options m_iOpt = null;
		/**
		 * Decodes path into the top slot and returns false on failure. If the slot already holds
		 * that path, the decode is skipped, which is how the preloaded image is reused.
		 */
		public boolean loadImage(String path)
		{
	        if(path.compareTo(m_bmpBufFn[m_bmpTop])!=0 || m_bmpBuf[m_bmpTop]==null) {
	                /* calculate capacity */
	                if(m_iOpt==null) {
	                        // The options are built once, with the display density as inDensity
	                        // and ARGB_8888 output.
	                        DisplayMetrics dm = new DisplayMetrics();
	                        getWindowManager().getDefaultDisplay().getMetrics(dm);
	                        /* init image loading options */
	                        m_iOpt = new BitmapFactory.Options();
	                        m_iOpt.inDensity = dm.densityDpi;
	                        m_iOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	                }
	                /* check file exists */
	                if(!new File(path).exists()) return false;
	                /* get image size */
	                m_iOpt.inJustDecodeBounds = true;
	                // Reads only the image size, so the sample size can be chosen before the full
	                // decode.
	                m_iOpt.inSampleSize = 1;
	                BitmapFactory.decodeFile(path, m_iOpt);
	                /* raise the sample size while the image is at least twice the view size */
	                int w=m_iOpt.outWidth>>1;
	                int h=m_iOpt.outHeight>>1;
	                while(w>=m_vwd && h>=m_vht) {
	                        w>>=1;
	                        h>>=1;
	                        m_iOpt.inSampleSize<<=1;
	                }
	                m_iOpt.inJustDecodeBounds = false;
	                // Cleared so that the type check below reflects this decode and not the bounds
	                // pass.
	                m_iOpt.outMimeType = null;
	                // The path is recorded first. A failed decode leaves the slot null, so a later
	                // call with the same path decodes again.
	                m_bmpBufFn[m_bmpTop] = path;
	                m_bmpBuf[m_bmpTop] = BitmapFactory.decodeFile(path, m_iOpt);
	                if(m_bmpBuf[m_bmpTop]==null || m_iOpt.outMimeType==null || !m_iOpt.outMimeType.startsWith("image/")) {
	                        Loge("load image ("+path+") failed\n");
	                        return false;
	                }
	                Logd("load image ("+path+":"+m_iOpt.outMimeType+") OK\n");
	        }
	        return true;
		}
		
		
		
		/**
		 * One frame: a black background with the top slot at full opacity, placed by paintBmp's
		 * default fitting.
		 */
		public void drawDirect()
		{
			if(m_holder==null) return;
			Canvas canvas = m_holder.lockCanvas(null);
			if(canvas==null) return;
			try {
				canvas.drawColor(Color.BLACK);
				paintBmp(canvas, null, null, 255);
			}
			finally {
				m_holder.unlockCanvasAndPost(canvas);
			}
		}
		
		/**
		 * Posts 31 frames with alpha 7, 15 ... 247 for the new image, while the previous slot
		 * fades from 248 down, each at its remembered rect. A final frame then shows the new image
		 * alone.
		 */
		public void drawCrossFading()
		{
			if(m_holder==null) return;
			Canvas canvas = m_holder.lockCanvas(null);
			if(canvas==null) return;
			try {
				/* (re)-adjust */
				RectF fR = new RectF(0,0,m_vwd,m_vht);
				if(m_fit_meet)
					fitRect_meet(m_bmpBuf[m_bmpTop].getWidth(), m_bmpBuf[m_bmpTop].getHeight(), fR, m_fit_noexpand);
				/* start fading */
				int ni = ((m_bmpTop+1)&1);
				for(int al = 7;al<255;al+=8) {
					canvas.drawColor(Color.BLACK);
					if(m_bmpBuf[ni]!=null)
						paintBmp(canvas, m_bmpBuf[ni], m_lastRect, 255-al);
					paintBmp(canvas, m_bmpBuf[m_bmpTop], fR, al);
					m_holder.unlockCanvasAndPost(canvas);
					canvas = m_holder.lockCanvas(null);
				}
				/* final fading in */
				canvas.drawColor(Color.BLACK);
				paintBmp(canvas, m_bmpBuf[m_bmpTop], fR, 255);
				// The rect is remembered so the next transition paints this image where it now
				// lies.
				m_lastRect = fR;
			}
			finally {
				m_holder.unlockCanvasAndPost(canvas);
			}
		}
		
		/**
		 * The image enters from the right edge, moving left by a thirty-second of the distance per
		 * frame. A fitted image at left 0 on a 1280-wide view moves 40 px at a time over 31
		 * frames, then is placed exactly at left 0.
		 */
		public void drawSlideIn()
		{
			if(m_holder==null) return;
			Canvas canvas = m_holder.lockCanvas(null);
			if(canvas==null) return;
			try {
				/* (re)-adjust */
				RectF fR = new RectF(0,0,m_vwd,m_vht);
				if(m_fit_meet)
					fitRect_meet(m_bmpBuf[m_bmpTop].getWidth(), m_bmpBuf[m_bmpTop].getHeight(), fR, m_fit_noexpand);
				float tl = fR.left;
				fR.offsetTo(m_vwd, fR.top);
				/* start sliding */
				int ni = ((m_bmpTop+1)&1);
				int step = (int)((m_vwd-tl)/32);
				for(float l = m_vwd-step;l>tl;l=l-step) {
					canvas.drawColor(Color.BLACK);
					if(m_bmpBuf[ni]!=null)
						paintBmp(canvas, m_bmpBuf[ni], m_lastRect, 255);
					fR.offset(-step, 0);
					paintBmp(canvas, m_bmpBuf[m_bmpTop], fR, 255);
					m_holder.unlockCanvasAndPost(canvas);
					canvas = m_holder.lockCanvas(null);
				}
				/* final position */
				fR.offsetTo(tl, fR.top);
				canvas.drawColor(Color.BLACK);
				paintBmp(canvas, m_bmpBuf[m_bmpTop], fR, 255);
				m_lastRect = fR;
			}
			finally {
				m_holder.unlockCanvasAndPost(canvas);
			}
		}
		Random m_RndSeq = null;
		
		public void draw(int transition)
		{
			// 999 picks crossfade (1) or slide (2) from the low bit of a random int.
			if(transition==999) {
				if(m_RndSeq==null)	m_RndSeq = new Random();
				transition = 1+(m_RndSeq.nextInt()&1);
			}
			String file = m_list.cur();
			// When an image will not load, the list advances to the next file. It gives up if the
			// file has vanished, or after trying as many files as the list holds.
			for(int skipCount = 0;!loadImage(file);skipCount++) {
				if(!new File(file).exists()) return;
				file = m_list.next();
				if(skipCount>=m_list.length()) return;
			}
			Logd("Play image ("+file+")");
			/* play it */
			switch(transition) {
			// 0 draws directly, 2 slides in, and 1 or any other value crossfades.
			case 0:
				drawDirect();
				break;
			case 1:
				drawCrossFading();
				break;
			case 2:
				drawSlideIn();
				break;
			default:
				drawCrossFading();
				break;
			}
			/* try preloading */
			file = m_list.next();
			// The slot switches before the next file is loaded, so the image just drawn stays in
			// the other slot as the outgoing picture.
			if(file==null) return;
			m_bmpTop=((m_bmpTop+1)&1);
			loadImage(file);
		}
		
		/**
		 * Wall-clock milliseconds at which the next image is due; 0 makes waitNext start timing
		 * from now.
		 */
		public long m_nextCP = 0;
		/**
		 * Each call moves the due time on by one interval. When drawing ran late, the list skips
		 * one image per missed interval: due 10000, now 21000, 5000 ms interval skips two images
		 * and then waits 4000 ms. Returns true if it slept; an interrupt ends the sleep early.
		 */
		private boolean waitNext()
		{
			long ct = new Date().getTime();
			if(m_nextCP==0) m_nextCP = ct;
			while((m_nextCP+=m_iDur)<ct) {
				if(m_list.next()==null) break;
			}
			long wt = m_nextCP-ct;
			if(wt>0) {
				try {
					UpdateDaemon.sleep(wt);
				} catch(InterruptedException e) { }
				catch(Exception e) {
					Loge("Exeception("+e.toString()+") !!!");
				}
				return true;
			}
			return false;
		}
		
		/**
		 * INACTIVE until the daemon is first started, DO_NOTHING once stopped, and DO_PLAYING
		 * while the slideshow runs.
		 */
		private static final int INACTIVE = 0;
		private static final int DO_NOTHING = 1;
		private static final int DO_PLAYING = 2;
		public int m_state = INACTIVE;
		public boolean m_drawing = false;
		
		UpdateDaemon m_daemon = new UpdateDaemon();
		public void start() 
		{
			// Needs at least one image. The first start launches the daemon; later starts
			// interrupt its long sleep, because a Thread can be started only once.
			if(m_list.length()>0 && m_state!=DO_PLAYING) {
				boolean restart_daemon = (m_state == INACTIVE);
				m_state = DO_PLAYING;
				m_nextCP = 0;
				if(restart_daemon) m_daemon.start();
				else m_daemon.interrupt();
			}
		}
		
		public void stop() 
		{
			// The state changes before the interrupt, so the daemon does not go back to waiting.
			// The caller then polls every 500 ms until any draw in progress ends.
			if(m_state==DO_PLAYING) {
				m_state = DO_NOTHING;
				m_daemon.interrupt();
				try	{
					while(m_drawing) {
						Logd("Wait Drawing .....");
						UpdateDaemon.sleep(500);
					}
				} catch(InterruptedException e) { }
			}
		}
		
		private class UpdateDaemon extends Thread
		{
			/**
			 * @brief do displaying and triggering
			 **/
			@Override
			public void run()
			{
				// While playing it draws and then waits for the interval, skipping the wait if
				// stopped mid-draw. Otherwise it sleeps for a day until start or quit interrupts
				// it.
				while(m_continue) {
					switch(m_state) {
					case DO_PLAYING:
						m_drawing = true;
						draw(m_transEffect);
						if(m_state==DO_PLAYING) waitNext();
						m_drawing = false;
						break;
					default:
						try { 
							UpdateDaemon.sleep(86400000); /* 24 hours */
						} catch(InterruptedException e) { }
					}
				}
			}
		}
	}
	
	
	/**
	 * The video surface and MediaPlayer driver for one settings set. It plays the looping clip
	 * list, or audio only while its image player draws on this same surface, and it guards
	 * playback with a timed completion check.
	 */
	private class FolderPlayer extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener 
	{
		private boolean m_active = false;
		private boolean m_audioOnly = false;
		/**
		 * Count of schedule slots covering the current moment, or 1 when the settings have no
		 * schedule; initialize turns it into m_ScreenOnCount.
		 */
		private int m_autoStart = 1;
		private ImagePlayer m_imager = null;
		private PlayList m_list = new PlayList();
		/**
		 * m_player plays the current clip while m_preroller is already prepared with the next one.
		 */
		private MediaPlayer m_player = null, m_preroller = null;
		private String m_prerolledVideo = "";
		/**
		 * Sequence number of the clip playing. It rises on each completion and is carried by
		 * watchdog messages so that stale checks can be recognised.
		 */
		private int m_playingVideoId = -1; 
		private int m_skipped = 0;	/* clips skipped in a row as unplayable */
		SurfaceHolder m_holder = null;
		
		public FolderPlayer(Context context) 
		{
			super(context);
			//init
			m_holder = getHolder();
			m_holder.addCallback(this);
			m_holder.setSizeFromLayout();
			m_imager = new SVImagePlayer(this);
		}
		
		/**
		 * Expects {"settings":[{"name":..., "value":...}, ...]} and returns the video, music and
		 * photo folders, each prefixed with basePath, with null for any not given. Photo mode
		 * drops the video folder so initialize takes the audio and image path. A broken settings
		 * object skips the call to configure, so the image player keeps its earlier options.
		 */
		public String[] configureByJS2(String basePath, String js)
		{
			String[] ctFd = new String[3];
			boolean fit_meet = true, fit_noexpand = false;
			boolean photoMode = false;
			m_autoStart = 1;	/* settings without a schedule always play */
			long idur = 5000;
			int ieffect = 0;
			try {
				JSONArray ja = new JSONObject(js).getJSONArray("settings");
				for(int i=0;i<ja.length();i++) {
					/* a broken entry is logged and skipped */
					try {
						JSONObject joo;
						JSONObject jo = ja.getJSONObject(i);
						String key = jo.getString("name");
						if(key.compareTo("mode")==0) {
							if(jo.getString("value").compareTo("photo")==0) photoMode = true;
						}
						else if(key.compareTo("path")==0) {
							joo = new JSONObject(jo.getString("value"));
							try {
								ctFd[0] = basePath+"/"+joo.getString("video").replaceAll("\\/", "/");
								Logd("video path is "+ctFd[0]);
							} catch(JSONException e) {};
							try {
								ctFd[1] = basePath+"/"+joo.getString("music").replaceAll("\\/", "/");
								Logd("audio path is "+ctFd[1]);
							} catch(JSONException e) {};
							try {
								ctFd[2] = basePath+"/"+joo.getString("photo").replaceAll("\\/", "/");
								Logd("image path is "+ctFd[2]);
							} catch(JSONException e) {};
						}
						else if(key.compareTo("schedule")==0) {
							// The value is itself a JSON string holding a "schedule" array of
							// entries with "dow", "start" and "end". Any schedule resets the
							// auto-start count to 0.
							joo = new JSONObject(jo.getString("value"));
							JSONArray jaa = joo.getJSONArray("schedule");
							m_autoStart = 0;
							long now = getCurrentWeeklyTime();
							for(int j=0;j<jaa.length();j++) {
								joo = jaa.getJSONObject(j);
								// A missing start stays a week ahead and a missing end stays -1,
								// so the slot cannot count as covering now.
								long dw, tms = 24*60*60*7, tme = -1;
								dw = joo.getLong("dow");
								try {
									tms = addTask(dw,joo.getString("start"),TASKID_SCREEN_ON);
								} catch(JSONException e) { };
								try {
									tme = addTask(dw,joo.getString("end"),TASKID_SCREEN_OFF);
								} catch(JSONException e) { };
								// For example, now Monday 10:00 (122400) lies in a Monday
								// 09:00-12:00 slot (118800 to 129600), so it counts. An end of 0,
								// which is Saturday 24:00 after wrapping, counts once its start
								// has passed.
								if(tms <= now && now <= tme) m_autoStart++;
								else if(tms<= now && tme == 0) {
									Logd("Workaround, SAT-24 = SUN-0, won't trigger autostart. THIS SHOULD BE REWRITED");
									m_autoStart++;
								}
							}
						}
						else if(key.compareTo("interval")==0) {
							// Given in seconds and floored at 3000 ms.
							idur = jo.getLong("value")*1000;
							if(idur<3000) {
								Logd("Interval ( "+idur+"ms ) too short, use 3000ms instead");
								idur = 3000;
							}
						}
						else if(key.compareTo("transitionIn")==0) {
							// Maps names to the effect codes used by draw: 1 crossfade, 2 slide,
							// 999 random, 0 direct.
							String t = jo.getString("value");
							if(t.compareTo("fade-crossfade")==0) ieffect = 1;
							else if(t.compareTo("slideWipe-fromRight")==0) ieffect = 2;
							else if(t.compareTo("random")==0) ieffect = 999;
							else ieffect = 0;
						}
						else if(key.compareTo("fit")==0) {
							// meetBest fits without enlarging, meet fits and may enlarge, and fill
							// stretches; the defaults are meet, and any other value leaves the
							// current choice.
							String t = jo.getString("value");
							if(t.compareTo("meetBest")==0) {
								fit_meet = true;
								fit_noexpand = true;
							}
							else if(t.compareTo("meet")==0) {
								fit_meet = true;
								fit_noexpand = false;
							}
							else if(t.compareTo("fill")==0) {
								fit_meet = false;
							}
						}
					} catch(JSONException e) {
						Loge("JSON fail ("+e.toString()+")");
					}
				}
				m_imager.configure(idur, fit_meet, fit_noexpand, ieffect);
			} catch(JSONException e) {
				Loge("JSON fail ("+e.toString()+")");
			}
			if(photoMode) ctFd[0] = null;
			return ctFd;
		}
		
		
		/**
		 * Without a video folder, success means either a non-empty audio list or at least one
		 * image. With a video folder, only a non-empty video list counts and any image folder is
		 * ignored.
		 */
		public boolean initialize(String vPath, String aPath, String iPath)
		{
			boolean failed = true;
			/*sync init */
			uninitialize();
			/* load each filelist */
			if(vPath==null) {
				m_audioOnly = true;
				if(aPath!=null && 
				   m_list.init(aPath, true, (new MyFilenameFilter(".mp2.mp3.aac.wma.")))) 
					if(m_list.length()>0) failed = false;
				if(iPath!=null) {
					if(m_imager.initialize(iPath, true, (new MyFilenameFilter(".jpg.jpeg.png."))))
					{
						failed = false;
						/* add imager view */
						m_viewGroup.removeAllViews();
						// The image player was built on this same SurfaceView, so both branches
						// show this view.
						m_viewGroup.addView(m_imager.getView());
					}
				}
			}
			else  {
				m_audioOnly = false;
				if(m_list.init(vPath, true, (new MyFilenameFilter(".mpg.mpeg.mp4.wmv.avi.mov."))))
					if(m_list.length()>0) {
						failed = false;
						if(m_holder!=null) {
							m_holder.setFormat(PixelFormat.OPAQUE);
						}
						/* show the video surface */
						m_viewGroup.removeAllViews();
						m_viewGroup.addView(this);
					}
			}
			if(!failed) {
				/* trigger auto start */
				if(m_autoStart>0) {
					// For a manual screen-on, the count is zeroed so it acts. The count is then
					// set to the number of covering slots, so their scheduled offs count down to 0
					// at the last one; with one slot it ends at 1.
					m_ScreenOnCount = 0;
					doTask(TASKID_SCREEN_ON);
					m_ScreenOnCount = m_autoStart;
				} else {
					// Outside every slot, a count of 1 makes the forced off reach 0, so standby is
					// set and playback stays stopped.
					m_ScreenOnCount = 1;
					doTask(TASKID_SCREEN_OFF);
				}
				return true;
			}
			return false;
		}
		
		public void uninitialize()
		{
			Logd("FolderPlayer.uninitialize\n");
			stop();
			m_imager.uninitialize();
			m_list.reset();
		}
		
		public void start() {
			/* start for first video */
			if(!m_active) {
				// Until surfaceCreated has run, start retries itself every 200 ms through
				// MSG_START_CONT.
				if(m_surfaceAvailable==false)
					m_handler.sendEmptyMessageDelayed(MSG_START_CONT, 200);
				else {
					// Set before starting anything, so repeated start messages do nothing while
					// playing.
					m_active = true;	/* avoid re-enter */
					//start imager
					m_imager.start();
					if(m_list.length()>0) {
						//start video
						m_playingVideoId = 0;
						m_skipped = 0;
						playAV();
					}
				}
			}
		}
		public void stop() {
			m_active = false;		
			// A start still waiting for the surface and the watchdog checks of this run are
			// dropped: start() numbers the clips from 0 again, so an old check would match.
			m_handler.removeMessages(MSG_START_CONT);
			m_handler.removeMessages(MSG_VIDEOEND_CHECK);
			if(m_player!=null) {
				m_playingVideoId = -1;
				m_player.stop();
				m_player.release();
				m_player = null;
			}
			//release preroller
			if(m_preroller!=null) {
				m_prerolledVideo = "";
				m_preroller.stop();
				m_preroller.release();
				m_preroller = null;
			}
			//stop imager
			m_imager.stop();
		}

		/**
		 * Prepares fn synchronously on the calling thread, replacing any player prepared earlier.
		 * Returns false for a null or missing file, or for a failed prepare.
		 */
		public boolean prerollAV(String fn)
		{
			if(fn!=null && new File(fn).exists()) {
				try {
					long ct = new Date().getTime();
					if(m_preroller!=null)
						m_preroller.release();
					m_preroller = new MediaPlayer();
					m_preroller.setDataSource(fn);
					m_preroller.prepare();
					m_prerolledVideo = fn;
					Logd(fn+" prepared. "+(new Date().getTime()-ct)+" ms elapsed.");
					return true;
				} catch(Exception e) {
					Loge("Exception ("+e.toString()+") !!!");
					// A player that failed to prepare is not kept, so playAV never starts it.
					m_preroller.release();
					m_preroller = null;
				}
			}
			return false;
		}
		
		/**
		 * Plays the list's current clip. If the clip was not prepared ahead it is prepared here;
		 * if that fails, m_player ends up null, so the calls below throw and the catch skips the
		 * clip.
		 */
		public void playAV()
		{
			String fn = m_list.cur();
			if(fn==null || !(new File(fn).exists())) return;

			try {
				Logd("Play video ("+fn+")");
				//fast binding
				if(m_preroller==null || fn.equals(m_prerolledVideo)==false)
					prerollAV(fn);
				//moving
				if(m_player!=null) {
					m_player.stop();
					m_player.release();
				}
				m_player = m_preroller;
				m_preroller = null;
				m_prerolledVideo = "";
				//set as main player
				m_player.setOnCompletionListener(this);
				// Audio-only playback leaves the surface to the slideshow.
				if(!m_audioOnly) m_player.setDisplay(m_holder);
				m_player.start();
				Logd("Video started.");
				// A clip that starts ends the run of skipped clips.
				m_skipped = 0;
				//trigger countdown
				long dur = m_player.getDuration();
				// The watchdog fires 5 s after the reported duration, tagged with the clip number;
				// a clip with no known duration gets no watchdog.
				if(dur>0) {
					Message msg = Message.obtain(m_handler, MSG_VIDEOEND_CHECK, m_playingVideoId, 0);
					m_handler.sendMessageDelayed(msg, dur+5000);
					Logd("Video duration is "+dur);
				}
				//preroll
				prerollAV(m_list.peek());
				//next
				m_list.next();
			} catch(Exception e) {
				Loge("Exception ("+e.toString()+") !!!");
				// A clip that cannot play is skipped, as if it had completed, for at most one pass
				// through the list.
				m_list.next();
				// With 3 clips that all fail, the count reaches 1 and 2 and posts retries; at 3 it
				// stops.
				if(++m_skipped<m_list.length()) m_handler.sendEmptyMessage(MSG_NEXT_AV);
			}
		}
		
		/**
		 * Acts only if no completion has come since the check was set. A clip still playing is
		 * stopped, and a second check in 5 s then finds it stopped and raises the completion
		 * itself.
		 */
		public void checkVideoEnd(int videoId)
		{
			if(m_playingVideoId==videoId) {
				if(m_player!=null && m_player.isPlaying()) {
					m_player.stop();
					Logd(m_playingVideoId+": Videos Playback Dead ? Force Stop It.");
					Message msg = Message.obtain(m_handler, MSG_VIDEOEND_CHECK, m_playingVideoId, 0);
					m_handler.sendMessageDelayed(msg, 5000);
				}
				else {
					Logd(videoId+": Videos onCompletion Lost ? Fire It Manually.");
					if(m_player!=null) onCompletion(m_player);
				}
			}
		}
		
		public void onCompletion(MediaPlayer mediaPlayer) {
			Logd("onCompletion");
			// Moving the number on makes any pending watchdog for this clip a no-op.
			m_playingVideoId++;
			m_handler.sendEmptyMessage(MSG_NEXT_AV);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			Logd("OnSizeChanged -> "+w+","+h+"\n");
			// Keeps the slideshow's drawing area equal to the view size.
			m_imager.resize(w, h);
		}
		
		/**
		 * Set and cleared by the holder callbacks; start() waits on it.
		 */
		public boolean m_surfaceAvailable = false;
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logd("Surface Changed -> "+format+","+width+","+height+"\n");
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			m_surfaceAvailable = true;
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			m_surfaceAvailable = false;
		}
		
		private class MyFilenameFilter implements FilenameFilter
		{
			private String m_pattern = null;
			public MyFilenameFilter(String pattern) { m_pattern = pattern; }
			/**
			 * The pattern lists extensions between dots, as in ".mp3.aac.". The name's extension,
			 * with its leading dot plus a closing dot and lowercased, must appear in it, so
			 * "A.MP3" matches, ".mp" cannot match ".mp4.", and names without a dot are rejected.
			 */
			public boolean accept(File dir, String name)
			{
				int l_lastDot = name.lastIndexOf('.');
				if(l_lastDot >= 0) {
					String l_ext= name.substring(l_lastDot)+".";
					if(m_pattern.indexOf(l_ext.toLowerCase())>=0) return true;
				}
				return false;
			}
		}

	}
	private FolderPlayer m_folder = null;
	ViewGroup m_viewGroup = null;
	
	
	/*****************************************************************************************************
	 * REST API worker
	 ****************************************************************************************************/
	private class RestAPIThread extends Thread
	{
		/* tasks */
		static final int DO_SLEEP = 1;
		/**
		 * DO_SLEEP means idle and DO_BUSYWAIT means a request is in flight; ids above 10 are jobs
		 * that go through the queue.
		 */
		static final int DO_BUSYWAIT = 2;
		static final int UPDATE_SETTINGS = 11;
		static final int SET_STANDBY = 12;
		static final int UNSET_STANDBY = 13;
		/* LIST of tasks */
		private LinkedList<Integer> m_TaskQueue = new LinkedList<Integer>();
		private int m_Task = 0;		/* 0: thread not started yet */
		public boolean m_continue = true;

		/**
		 * Called from the main thread and from REST callbacks, hence synchronized. A job id is
		 * queued. The next job is taken at once only if the worker is idle or not started, and
		 * otherwise when a callback reports completion with DO_SLEEP. Taking a job starts the
		 * thread the first time and interrupts an idle sleep.
		 */
		public synchronized void doTask(int taskID)
		{
			Logd("doTask("+taskID+"/"+m_Task+")");
			/* ids above 10 are queued tasks, others signal the current task is done */
			if(taskID>10) {
				m_TaskQueue.add(taskID);
				if(m_Task!=DO_SLEEP && m_Task!=0) return;
			}
			if(m_TaskQueue.size()>0) {
				int oid = m_Task;
				m_Task = m_TaskQueue.removeFirst();
				switch(oid) {
				case 0:
					start();
					break;
				case DO_SLEEP:
					interrupt();
					break;
				}
			}
			else m_Task = DO_SLEEP;
		}

		/**
		 * Any REST failure ends the activity through MSG_QUIT.
		 */
		private void onException(String reason)
		{
			Logd("REST API EXCEPTION: "+reason);
			m_handler.sendEmptyMessage(MSG_QUIT);
		}
		
		private class SettingsFetcher implements RESTApiCallbackInterface
		{
			/**
			 * @brief process result of acquiring 
			 * @param[in] err status code.
			 * @param[in] value response body.
			 **/
			@Override
			public void onSuccess(int err, String value)
			{
				Logd("GOT("+err+")"+value);
				/* check if setting empty */
				if(value.compareTo("{\"error\":\"no such key\"}")==0)
					Loge("Got no settings.");
				else {
					// The settings body is stored only when it is not the "no such key" error
					// body. The posted message proceeds only once the base path has also arrived.
					m_settings = value;
					m_handler.sendEmptyMessage(MSG_INITIALIZE_CONT);
				}
				// Reports the job finished, so a queued job can run next.
				doTask(DO_SLEEP);
			}

			/**
			 * @brief process error of acquiring 
			 * @param[in] err error code.
			 * @param[in] value error message.
			 **/
			@Override
			public void onError(int err, String value)
			{
				onException(value+"("+err+")");
				doTask(DO_SLEEP);
			}
			
		}
		
		private class NoReplyHandler implements RESTApiCallbackInterface
		{
			/**
			 * @brief process result of acquiring 
			 * @param[in] err status code.
			 * @param[in] value response body.
			 **/
			@Override
			public void onSuccess(int err, String value)
			{
				Logd("GOT("+err+")"+value);
				doTask(DO_SLEEP);
			}

			/**
			 * @brief process error of acquiring 
			 * @param[in] err error code.
			 * @param[in] value error message.
			 **/
			@Override
			public void onError(int err, String value)
			{
				onException(value+"("+err+")");
				doTask(DO_SLEEP);
			}
			
		}
		
		/**
		 * The media list should contain an entry with id "default", whose path becomes m_basePath.
		 * An empty object leaves the base path null, so initialization never proceeds. This
		 * callback does not report completion; the settings callback for the same job does.
		 */
		private class USBBaseFinder implements RESTApiCallbackInterface
		{
			/**
			 * @brief process result of acquiring 
			 * @param[in] err status code.
			 * @param[in] value response body.
			 **/
			@Override
			public void onSuccess(int err, String value)
			{
				Logd("GOT("+err+")"+value);
				/* check if media empty */
				if(value.compareTo("{}")==0) {
					Logd("Found no default media.");
				}
				else {
					/* get default media path */
					try {
						JSONObject jo = new JSONObject(value);
						JSONArray ja = jo.getJSONArray("media");
						boolean succeeded = false;
						for(int i = 0; i<ja.length();i++) {
							jo = ja.getJSONObject(i);
							if(jo.getString("id").compareTo("default")==0) {
								m_basePath = jo.getString("path").replaceAll("\\/", "/");
								Logd("base path is "+m_basePath);
								/* get setting when have it */
								m_handler.sendEmptyMessage(MSG_INITIALIZE_CONT);
								/* succeeded */
								succeeded = true;
								break;
							}
						}
						// A list without a default entry is treated as a failure and quits.
						if(!succeeded) onException("Default media not found");
						return;
					} catch (JSONException e) {
						onException("JSON("+e.toString()+")");
					}
				}
			}

			/**
			 * @brief process error of acquiring 
			 * @param[in] err error code.
			 * @param[in] value error message.
			 **/
			@Override
			public void onError(int err, String value)
			{
				onException(value+"("+err+")");
			}
			
		}
		
		/**
		 * @brief worker loop, runs the current task and sleeps until woken
		 **/
		public void run()
		{
			// Each job marks itself busy before it sends its request. The loop then falls to the
			// long sleep until doTask or MSG_QUIT interrupts it, or a day passes.
			while(m_continue) {
				switch(m_Task) {
				case SET_STANDBY:
					Logd("SET STANDBY");
					m_Task = DO_BUSYWAIT;
					try {
						// Each job logs in with client credentials, then switches to token grant
						// for the call; when no token results, the activity quits.
						ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
						ia.login();
						if(ia.getAccessToken() != null) {
							ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
							ia.start("v2/hardware/display", 
			    					"{\"id\":0,\"power\":\"standby\"}", 
			    					"POST", 
			    					new NoReplyHandler());
						}
						else onException("RESTAPI(Login Failed)");
					}
					catch(AdapiContext.GrantTypeNotResolvedException e) {
						onException("RESTAPI("+e.toString()+")");
						doTask(DO_SLEEP);
					}
					break;
				case UNSET_STANDBY:
					Logd("UNSET STANDBY");
					m_Task = DO_BUSYWAIT;
					try {
						ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
						ia.login();
						if(ia.getAccessToken() != null) {
							ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
							ia.start("v2/hardware/display", 
			    					"{\"id\":0,\"power\":\"on\"}", 
			    					"POST", 
			    					new NoReplyHandler());
						}
						else onException("RESTAPI(Login Failed)");
					}
					catch(AdapiContext.GrantTypeNotResolvedException e) {
						onException("RESTAPI("+e.toString()+")");
						doTask(DO_SLEEP);
					}
					break;
				case UPDATE_SETTINGS:
					Logd("Acquire settings by rest api");
					m_Task = DO_BUSYWAIT;
					// Both values are cleared, so none left from an earlier fetch can pair with a
					// new one.
					m_settings = null;
					m_basePath = null;
					try {
						ia.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
						ia.login();
						if(ia.getAccessToken() != null) {
							ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
							/* fetch default media */
							ia.start("v2/media/list", 
									"{}", "GET", 
									new USBBaseFinder());
							/* fetch settings */
							ia.start("v2/app/settings/com.norrelio.easyPlay/all", 
									"{}", "GET", 
									new SettingsFetcher());
						}
						else onException("RESTAPI(Login Failed)");
					}
					catch(AdapiContext.GrantTypeNotResolvedException e) {
						onException("RESTAPI("+e.toString()+")");
						doTask(DO_SLEEP);
					}
					break;
				default:
					try {
						sleep(24*60*60*1000);	/* one day */
					}
					catch(InterruptedException e) { }
				}
			}
			
		}
		
	}
	private RestAPIThread m_RAPIHandler = new RestAPIThread();
	
	/**
	 * Without cont, settings come from the intent's "options" extra or are fetched by the worker.
	 * With cont, the settings are applied only when both values are present.
	 */
	private void doInitialize(boolean cont)
	{
		if(!cont) {
			m_settings = getIntent().getStringExtra("options");
			if(m_settings!=null) {
				// An empty base path makes the folders "/" plus the relative paths given in the
				// options.
				m_basePath = "";
				m_handler.sendEmptyMessage(MSG_INITIALIZE_CONT);
			}
			else m_RAPIHandler.doTask(RestAPIThread.UPDATE_SETTINGS);
		}
		else {
			if(m_settings!=null && m_basePath!=null) {
				/* cleanup first */
				doUninitialize();
				/* do init */
				String[] ctFd = m_folder.configureByJS2(m_basePath, m_settings);
				m_settings = null;
				m_basePath = null;
				// The roll call starts only when initialization succeeded and the settings
				// produced schedule tasks.
				if(!m_folder.initialize(ctFd[0],ctFd[1],ctFd[2]))
					Loge("Failed to initalize");
				else if(m_tasks.size()>0)
					m_handler.sendEmptyMessage(MSG_TASK_TIMER);
			}
		}
	}
	
	private void doUninitialize()
	{
		// Stops playback and drops the whole schedule. Resetting m_rollCallAt makes the next roll
		// call read the clock rather than a stale target.
		m_folder.uninitialize();
		/* cancel task trigger */
		m_tasks.clear();
		m_handler.removeMessages(MSG_TASK_TIMER);
		m_rollCallAt = -1;
	}

	
	/*****************************************************************************************************
	 * Main trigger, start to work
	 ****************************************************************************************************/
	/*
	 * @brief Main routine
	 * @param[in] savedInstanceState the state this task saved
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	m_viewGroup = new AbsoluteLayout(this);
        setContentView(m_viewGroup);
        /* open backdoor */
        m_amlBackdoor = new AmLogicBackdoor(this);
        /* open player */
    	m_folder = new FolderPlayer(this);
    	/* register usb plugin */
    	m_evtListener = new USBEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrelio.adapi.android.action.defaultMediaChanged");
        // Listens for the default-media-changed broadcast, which resets the player while in the
        // foreground.
        registerReceiver(m_evtListener, intentFilter);
    }
    
	boolean m_foreGroundRunning = false;
	@Override
	public void onResume() 
	{
		super.onResume();
		m_foreGroundRunning = true;
		Logd("onResume()");
		// Each resume loads the settings and builds playback from scratch.
		m_handler.sendEmptyMessage(MSG_INITIALIZE);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		m_foreGroundRunning = false;
		Logd("onPause()");
		// Playback and the schedule are torn down while in the background; m_foreGroundRunning
		// also stops media events from restarting them.
		doUninitialize();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.unregisterReceiver(m_evtListener);
		// The quit message stops both background threads and tears down after the receiver is
		// gone.
		m_handler.sendEmptyMessage(MSG_QUIT);
	}
}
