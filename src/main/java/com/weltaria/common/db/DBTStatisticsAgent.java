/*
 * Collects counted and timed events in memory, merging them per event, label and day, then saves
 * them to a local database and uploads them on a schedule. Events enter through onEvent and
 * onEventDuration and are merged into cacheMap under lock. After polling has started, every event
 * past MAX_CACHE_SIZE triggers a background write of the cache to the database. init must run
 * first: it opens the database, creates a single-thread scheduler and, after FIRST_DELAY, starts
 * SyncTask at a fixed period. Each SyncTask run saves the cache, picks one batch tagged with an
 * upload id, posts it encrypted through Volley and waits, deleting the rows only when the server's
 * code is "0".
 */
package com.weltaria.common.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltaria.common.ContantReader;
import com.weltaria.common.UserApp;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.common.utils.EncryptUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DBTStatisticsAgent {

	public final static String TAG = "DBTStatisticsAgent";

	/**
	 * Guards creation of the singleton, every merge into cacheMap, and the snapshot taken in
	 * syncDataToDB, so a merge never interleaves with a flush.
	 */
	private static final Object lock = new Object();

	public static final String webUrlBase = "http://stats.example";
	public static final String webUrlBase_foreign = "http://stats-global.example";
	public static final String webUrlBase_bebug = "http://192.168.10.9:8080";
	public static final String actionUrl = "/EventStatServ/report.do";

	public static final boolean IS_CLOSE = false;

	public static final int TIME_OUT = 10000;// 网络通讯超时时间单位毫秒
	/**
	 * Counts onEvent calls, not distinct keys; because the check is "greater than", the flush
	 * fires on the 11th call after a reset.
	 */
	public static final int MAX_CACHE_SIZE = 10;
	public static final int MAX_QUERY_DB_SIZE = 100;// 一次查询本地DB的最大数据条数

	/**
	 * New beans get this status, and every database query in this class selects rows with it.
	 */
	public static final int STATUS_NEW = 1;
	public static final int STATUS_OLD = 2;

	private static boolean isDebug = false;

	/**
	 * 30000 ms pass after init before the polling task is first scheduled.
	 */
	public static final int FIRST_DELAY = 1000 * 30;// 毫秒
	/**
	 * 180000 ms, the period used when the online parameter "eventfreq" is missing or cannot be
	 * parsed.
	 */
	public static final long TRY_PERIOD = 1000 * 60 * 3;// 尝试周期

	private RequestQueue queue;
	private ExecutorService cachedThreadPool;
	private Context context;
	private Gson gson;

	private StatisticSQLiteHelper dao;
	/**
	 * With a single thread, runs of SyncTask never overlap one another.
	 */
	private ScheduledExecutorService timer;

	private SyncTask task;

	private static DBTStatisticsAgent instance;

	/**
	 * Set by each SyncTask run and cleared by checkInited when dao or timer is missing. Until it
	 * is true, events only accumulate in cacheMap.
	 */
	private boolean pollingStarted = false;

	/**
	 * Keys are event_id + label + date string; values are live beans that later events keep
	 * updating. Created lazily by getCache or putCache.
	 */
	private ConcurrentHashMap<String, StatisticsBean> cacheMap;

	// 记录上传不成功的数据缓存,Key为上传批次的 Upid
	private HashMap<String, ArrayList<StatisticsBean>> failUpCache;

	private DBTStatisticsAgent() {
	}

	/**
	 * Checks again inside the lock so that two threads racing on first use still create only one
	 * instance.
	 */
	public static DBTStatisticsAgent instance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new DBTStatisticsAgent();
				}
			}
		}
		return instance;
	}

	/**
	 * Fields are assigned before initDao, initTimer and startRun, which read them. startRun
	 * creates a Handler on the calling thread, so that thread needs a Looper.
	 */
	public static DBTStatisticsAgent init(Context context, RequestQueue queue, ExecutorService cachedThreadPool) {
		instance = DBTStatisticsAgent.instance();
		instance.context = context;
		instance.queue = queue;
		instance.cachedThreadPool = cachedThreadPool;
		instance.initDao(context);
		instance.initTimer(context);
		instance.startRun(context);
		instance.log("初始化完成等待(毫秒)" + FIRST_DELAY + "延迟启动轮询");

		return instance;
	}

	/**
	 * 简单的事件统计
	 * 
	 * @param event_id
	 *            事件
	 */
	public static void onEvent(String event_id) {
		// Every public overload funnels into the private onEvent, defaulting label to null, n to 1
		// and ms to 0.
		DBTStatisticsAgent.onEvent(event_id, null);
	}

	/**
	 * 简单的事件统计
	 * 
	 * @param event_id
	 *            事件
	 * @param label
	 *            事件标签
	 */
	public static void onEvent(String event_id, String label) {
		DBTStatisticsAgent.onEvent(event_id, label, 1);
	}

	/**
	 * 简单的事件统计
	 * 
	 * @param event_id
	 *            事件
	 * @param n
	 *            事件触发的次数
	 */
	public static void onEvent(String event_id, int n) {
		DBTStatisticsAgent.onEvent(event_id, null, n);
	}

	/**
	 * 简单的事件统计
	 * 
	 * @param event_id
	 *            事件
	 * @param label
	 *            事件标签
	 * @param n
	 *            事件触发的次数
	 */
	public static void onEvent(String event_id, String label, int n) {
		DBTStatisticsAgent.instance().log("触发点击统计onEvent  event_id + label + n：" + event_id + "/" + label + "/" + n);
		DBTStatisticsAgent.onEvent(event_id, label, n, 0);
	}

	// --------------------------事件统计--end----------------------------#

	// --------------------------时长统计--start----------------------------#

	/**
	 * 简单的事件时长耗时统计
	 * 
	 * @param event_id
	 *            事件
	 * @param ms
	 *            单位 毫秒
	 */
	public static void onEventDuration(String event_id, long ms) {
		onEventDuration(event_id, null, ms);
	}

	/**
	 * 简单的事件时长耗时统计
	 * 
	 * @param event_id
	 *            事件
	 * @param label
	 *            事件标签
	 * @param ms
	 *            单位 毫秒
	 */
	public static void onEventDuration(String event_id, String label, long ms) {
		DBTStatisticsAgent.instance().log("触发时长统计onEventDuration  event_id + label + ms：" + event_id + "/" + label
				+ "/" + ms);
		DBTStatisticsAgent.onEvent(event_id, label, 1, ms);
	}

	/**
	 * Merges into one bean per key. String concatenation turns a null label into the text "null",
	 * so event "open" with no label on a given day has the key "opennull" followed by the 8-digit
	 * day. Example: a cached bean with times 2 and du 500 receiving n 1 and ms 300 becomes times 3
	 * and du 800.
	 */
	private static void onEvent(String event_id, String label, int n, long ms) {
		String nowDate = DBTStatisticsAgent.instance().getNowYYYYMMDD();
		String key = event_id + label + nowDate;
		synchronized (lock) {
			StatisticsBean cache = DBTStatisticsAgent.instance().getCache(key);
			if (cache != null) {
				if (cache.getTimes() != null) {
					n = n + cache.getTimes();
				}
				cache.setTimes(n);
				if (cache.getDu() != null) {
					ms = ms + cache.getDu();
				}
				cache.setDu(ms);
			} else {
				cache = DBTStatisticsAgent.instance().createBaseBean(event_id, label, nowDate);// 根据日期更换，底层直接区分了
				cache.setTimes(n);
				cache.setDu(ms);
				DBTStatisticsAgent.instance().putCache(key, cache);
			}
		}
		// Events only trigger the re-init check and the batch flush after the first SyncTask run
		// has set pollingStarted. Before that, they just stay in the memory cache.
		if (DBTStatisticsAgent.instance().pollingStarted) {
			// Rebuilds dao and the timer if either is missing; this also re-enables polling.
			DBTStatisticsAgent.instance().checkAndInit(UserApp.curApp());
			DBTStatisticsAgent.instance().checkInsertToDB();
		}
	}
	// --------------------------时长统计--end----------------------------#

	private void log(String msg) {
		UserApp.LogD(TAG, msg);
	}

	/**
	 * A failure while opening the database is swallowed, and dao stays non-null, so checkInited
	 * still reports true afterwards.
	 */
	private void initDao(Context context) {
		dao = new StatisticSQLiteHelper(context, null);
		try {
			SQLiteDatabase db = dao.getWritableDatabase();
			dao.init(db, new StatisticsDao());
		} catch (Exception e) {
		}
	}

	private void initTimer(Context context) {
		timer = Executors.newScheduledThreadPool(1);
	}

	/**
	 * Having no dao or timer clears pollingStarted, so events stop flushing until a later check
	 * runs re-init.
	 */
	private boolean checkInited() {
		// Returns true when both dao and timer exist.
		boolean inited = false;
		if (dao == null || timer == null) {
			pollingStarted = false;
		} else {
			inited = true;
		}
		return inited;
	}

	private int eventNum;
	private InsertToDBTask insertToDBTask;

	// 检查是否到达达到阈值,如果是插入DB
	private void checkInsertToDB() {
		// Example: with eventNum at 10, this call makes it 11, which is above 10, so a write is
		// queued and the counter returns to 0.
		eventNum++;
		if (eventNum > MAX_CACHE_SIZE) {
			log("点击次数超过阈值" + MAX_CACHE_SIZE);
			// The task holds no state, so one instance is reused for every flush.
			if (insertToDBTask == null) {
				insertToDBTask = new InsertToDBTask();
			}
			// Runs on the shared pool, off the caller's thread. The cache is not cleared here, so
			// the same beans are written again by later flushes and by SyncTask.
			cachedThreadPool.execute(insertToDBTask);
			eventNum = 0;
		}
	}

	private void checkAndInit(Context context) {
		if (!checkInited()) {
			initDao(context);
			initTimer(context);
			startRun(context);
		}
	}

	/**
	 * 创建基本 bean
	 * 
	 * @param event_id
	 * @param label
	 * @param nowDate
	 * @return
	 */
	private StatisticsBean createBaseBean(String event_id, String label, String nowDate) {
		StatisticsBean cache = new StatisticsBean();
		cache.setUuid(createUUID());
		cache.setEvent(event_id);
		cache.setLabel(label);
		cache.setTstamp(System.currentTimeMillis());
		cache.setDate(nowDate);
		cache.setStatus(STATUS_NEW);
		// Each bean records the app version it was counted under, so getNeedSyncDataByDB can
		// upload older-version rows separately.
		cache.setVer(getVerName(UserApp.curApp()));
		return cache;
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			log("获取版本号versionName异常");
		}
		return verName;
	}

	private class InsertToDBTask implements Runnable {

		@Override
		public void run() {
			if (checkInited()) {
				if (cacheMap != null && !cacheMap.isEmpty()) {
					log("将缓存写入本地DB size: " + cacheMap.size());
					dao.insertOrReplaceInTx(cacheMap.values());
				}
			}
		}

	}

	private String createUUID() {
		// A random UUID as 32 hex characters without hyphens. It is used both as a bean id and as
		// a batch upid.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * Builds the day as a number: year * 10000 + month * 100 + day. For example, month 3 and day 5
	 * add 305, which gives 8 digits for a four-digit year.
	 */
	private String getNowYYYYMMDD() {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int date = year * 10000 + month * 100 + day;
		String dateStr = String.valueOf(date);
		log("解析当前时间：" + dateStr);
		// Any other length is reported to the crash reporter and replaced by explicit zero-padded
		// formatting.
		if (dateStr.length() != 8) {
			try {
				Throwable throwable = new Throwable("事件统计的日期格式转换有误超过了8位：" + dateStr);
				CrashReport.postCatchedException(throwable);
				log("上报日期格式异常给BUGLY");
			} catch (Exception e) {

			}

			dateStr = String.format(Locale.CHINA, "%d%02d%02d", year, month, day);
		}
		return dateStr;
	}

	/**
	 * Creates the map on first use.
	 */
	private void putCache(String key, StatisticsBean cache) {
		if (cacheMap == null)
			cacheMap = new ConcurrentHashMap<String, StatisticsBean>();
		cacheMap.put(key, cache);
	}

	private StatisticsBean getCache(String key) {
		StatisticsBean cache;
		// Creates the map on first use and reports a miss.
		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<String, StatisticsBean>();
			cache = null;
		} else {
			cache = cacheMap.get(key);
		}
		return cache;
	}

	private void startRun(final Context context) {
		// The Handler posts to the calling thread's looper, so the scheduling itself happens on
		// that thread after FIRST_DELAY.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				long period_ms = getPeriod();
				log("启动轮询,频率：" + period_ms);
				// The request bean is built once here and shared by every run of the task; each
				// run overwrites its uuid, appVer and data.
				startRun(createRequestBean(context), period_ms);
			}
		}, FIRST_DELAY);
	}

	/**
	 * 获取数据轮询频率(毫秒)
	 * 
	 * @return
	 */
	private long getPeriod() {
		// "eventfreq" is in minutes. For example, "5" gives 5 * 60 * 1000 = 300000 ms; non-numeric
		// text keeps TRY_PERIOD.
		long period_ms = TRY_PERIOD;
		String eventfreq = DBTOnlineConfigAgent.getConfigParams("eventfreq");
		if (!TextUtils.isEmpty(eventfreq)) {
			log("获取在线参数的轮询时间(分钟)：" + eventfreq);
			try {
				int period = Integer.valueOf(eventfreq);
				period_ms = period * 60 * 1000;
			} catch (Exception e) {
				log("在线参数转换失败：" + eventfreq);
			}
		}
		return period_ms;
	}

	private void startRun(RqStatisBean requestBean, long period) {
		task = new SyncTask(requestBean);
		// The first run starts at once. Later runs follow at the fixed rate on the single
		// scheduler thread.
		timer.scheduleAtFixedRate(task, 0, period, TimeUnit.MILLISECONDS);
	}

	private RequestQueue getQueue() {
		// Creates a fresh Volley queue from context when init was given none.
		return queue == null ? Volley.newRequestQueue(context) : queue;
	}

	private Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	private boolean checkNetConnection() {
		return isConnectingToInternet(UserApp.curApp());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] networks = connectivity.getAllNetworks();
			NetworkInfo networkInfo;
			for (Network network : networks) {
				networkInfo = connectivity.getNetworkInfo(network);
				if (networkInfo != null && NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
					return true;
				}
			}
		} else {
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					for (NetworkInfo anInfo : info) {
						if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The cache is copied under lock, and the database write happens outside it so event merges
	 * are not blocked. The cache is cleared only when online. Offline, the beans stay in memory,
	 * keep merging, and are written again on the next run. Resets the flush counter.
	 */
	private void syncDataToDB(boolean netConnection) {
		if (cacheMap == null || cacheMap.isEmpty())
			return;
		log("将缓存写入到本地DB cache size:" + cacheMap.size());
		Map<String, StatisticsBean> temp = new HashMap<String, StatisticsBean>();
		synchronized (lock) {
			temp.putAll(cacheMap);
			if (netConnection) {
				cacheMap.clear();
				log("网络可连接，清理缓存");
			}
		}
		dao.insertOrReplaceInTx(temp.values());
		eventNum = 0;
	}

	/**
	 * Picks one batch per call, in a fixed order. First come batches already held in failUpCache.
	 * Next come DB rows that already carry an upid from an earlier upload that did not complete,
	 * grouped by upid; the first group is returned and the rest stay in failUpCache for later runs.
	 * Then come rows from an older app version, limited to the first version seen. Last come rows
	 * of the current version. At most MAX_QUERY_DB_SIZE rows are fetched per query.
	 */
	private ArrayList<StatisticsBean> getNeedSyncDataByDB() {
		ArrayList<StatisticsBean> resultList;
		// Takes whichever key the HashMap iterates first, one batch per call.
		if (failUpCache != null && !failUpCache.isEmpty()) {
			Iterator<String> iterator = failUpCache.keySet().iterator();
			if (iterator.hasNext()) {
				String key = iterator.next();
				log("发现有上传不成功的缓存数据key：" + key);
				// 准备从缓存中去取
				resultList = failUpCache.remove(key);
				log("发现有上传不成功的缓存数据条数：" + resultList.size());
				return resultList;
			}
		}
		
		List<StatisticsBean> syncList = new ArrayList<StatisticsBean>();
		// 先检查上次没有上传成功的
		List<StatisticsBean> failList = dao.queryBuilderUpFail(STATUS_NEW);
		if (failList != null && !failList.isEmpty()) {
			log("查询本地DB上传不成功的数据条数：" + failList.size());
			if (failUpCache == null)
				failUpCache = new HashMap<String, ArrayList<StatisticsBean>>();
			// firstKey takes the upid of the first row, so that row's group is the one sent now.
			String firstKey = "";
			for (StatisticsBean bean : failList) {
				if (TextUtils.isEmpty(firstKey)) {
					firstKey = bean.getUpid();
				}
				if (failUpCache.containsKey(bean.getUpid())) {
					failUpCache.get(bean.getUpid()).add(bean);
				} else {
					ArrayList<StatisticsBean> tempList = new ArrayList<StatisticsBean>();
					tempList.add(bean);
					failUpCache.put(bean.getUpid(), tempList);
				}
			}
			// Only the group of the first row is sent now. The other groups wait in failUpCache and
			// are returned first on later calls.
			syncList = failUpCache.remove(firstKey);
		} else {
			// 查询需要上传的数据 上一个版本还有没有上传的
			// 先检查上一个版本的
			List<StatisticsBean> lastVerList = dao.queryBuilderLastVer(STATUS_NEW, MAX_QUERY_DB_SIZE, getVerName(UserApp.curApp()) );
			if (lastVerList != null && !lastVerList.isEmpty()) {
				log("发现上一版本有没有上传的数据(最大条数"+MAX_QUERY_DB_SIZE+")条数:" + lastVerList.size());
				String firstLastVer = "";
				for (StatisticsBean bean : lastVerList) {
					
					if (TextUtils.isEmpty(firstLastVer)) {
						firstLastVer = bean.getVer();
						log("上一版本的版本号:" + firstLastVer);
					}
					// Only rows matching the first version seen are sent; rows of other old
					// versions wait for later runs.
					if(bean.getVer().equals(firstLastVer)){
						syncList.add(bean);
					}
				}
			} else {
				// 真正的从当前版本拿
				syncList = dao.queryBuilder(STATUS_NEW, MAX_QUERY_DB_SIZE);
				log("查询本地DB未上传的数据条数(最大条数"+MAX_QUERY_DB_SIZE+")："+syncList.size());
			}
			
			if (syncList != null && !syncList.isEmpty()) {
				log("最终准备上报的数据条数(最大条数"+MAX_QUERY_DB_SIZE+")："+syncList.size());
				// One fresh upid tags the whole batch. It is written back to the database before
				// the upload, so if the upload fails, the rows can be found by upid and resent as
				// the same batch.
				String upid = createUUID();
				for (StatisticsBean bean : syncList) {
					bean.setUpid(upid);
					log("获取DB中DATE字段的值为：" + bean.getDate());
					if (!TextUtils.isEmpty(bean.getDate()) && bean.getDate().length() != 8) {
						try {
							Throwable throwable = new Throwable("事件统计的日期格式从DB取出有误超过了8位：" + bean.getDate());
							CrashReport.postCatchedException(throwable);
							log("上报日期格式异常给BUGLY");
						} catch (Exception e) {

						}
					}
				}
				dao.insertOrReplaceInTx(syncList);
			} 
		}

		log("准备上传的数据条数："+syncList.size());

		// Converts the result because callers and the failUpCache map work with ArrayList.
		if (syncList instanceof ArrayList) {
			resultList = (ArrayList) syncList;
		} else {
			resultList = new ArrayList<StatisticsBean>();
			resultList.addAll(syncList);
		}

		return resultList;
	}

	/**
	 * Removes exactly the rows that were uploaded.
	 */
	private void delListDataByDB(List<StatisticsBean> list) {
		dao.deleteInTx(list);
	}

	/**
	 * 从返回的result中解析出code
	 * 
	 * @param jsonData
	 */
	private String parseResultData(String jsonData) {
		// Stays "-1" when the body is not JSON or lacks "code"; since that is not "0", the caller
		// treats it as a failure.
		String result = "-1";
		try {
			result = getGson().fromJson(jsonData, JsonObject.class).get("code").getAsString();
		} catch (Exception e) {
			log("同步程序异常，返回数据解析异常:" + e);
		}

		return result;
	}

	/**
	 * Scheduled through the ScheduledExecutorService as a Runnable; TimerTask is used only as its
	 * base type here.
	 */
	private class SyncTask extends TimerTask {

		private RqStatisBean rqStatisBean;

		public SyncTask(RqStatisBean rqStatisBean) {
			this.rqStatisBean = rqStatisBean;
		}

		@Override
		public void run() {
			try {
				log("子线程轮询开始");
				pollingStarted = true;
				// Saves the cache to the database first, so the batch query below can see the
				// latest counts.
				if (checkInited()) {
					boolean netConnection = checkNetConnection();
					syncDataToDB(netConnection);
					if(netConnection){
						ArrayList<StatisticsBean> needSyncList = getNeedSyncDataByDB();
						if (needSyncList != null && !needSyncList.isEmpty()) {
							// The request uuid is the batch upid. The version comes from the first
							// row, or from the installed app when the row has none.
							rqStatisBean.setUuid(needSyncList.get(0).getUpid());
							if (TextUtils.isEmpty(needSyncList.get(0).getVer())) {
								rqStatisBean.setAppVer(getVerName(UserApp.curApp()));
							} else {
								rqStatisBean.setAppVer(needSyncList.get(0).getVer());
							}
							rqStatisBean.setData(needSyncList);
							
							// Blocks this scheduler thread for up to TIME_OUT while the request
							// runs on Volley's threads.
							String result = syncDataToNet(rqStatisBean);
							String code = parseResultData(result);
							if ("0".equals(code)) {
								log("上传服务器成功");
								// Rows that are not deleted keep their upid and are resent as a
								// failed batch on a later run.
								delListDataByDB(needSyncList);
								log("删除已同步的本地数据");
							} else {
								log("同步失败");
							}
						}else{
							log("没有要同步的数据");
						}
					}else{
						log("没有网络");
					}
				} else {
					log("没有初始化");
				}
			} catch (InterruptedException e) {
				log("同步失败，InterruptedException:" + e.getMessage());
			} catch (ExecutionException e) {
				log("同步失败，ExecutionException:" + e.getMessage());
			} catch (TimeoutException e) {
				log("同步失败 TimeoutException:" + e.getMessage());
			} catch (Exception e) {
				log("同步程序异常，err:" + e);
			}
			log("等待下一次轮询");
		}

	}

	private String syncDataToNet(RqStatisBean rqStatisBean) throws InterruptedException, ExecutionException,
			TimeoutException {
		log("开始上传到服务器");
		// The future serves as both the success and the error listener, so get returns the body or
		// throws ExecutionException.
		RequestFuture<String> future = RequestFuture.newFuture();
		HeaderStringComRequest request = new HeaderStringComRequest(Request.Method.POST, getFullUrl(actionUrl),
				getParamsMapSimple(rqStatisBean), future, future);

		getQueue().add(request);

		String result = future.get(DBTStatisticsAgent.TIME_OUT, TimeUnit.MILLISECONDS);
		
		log("服务器返回：" + result);
		return result;
	}

	/**
	 * 获取简单的参数
	 * 
	 * @return
	 */
	private HashMap<String, String> getParamsMapSimple(final RqStatisBean rqBean) {
		// Serializes the whole request bean with Gson, then sends it encrypted with statVer set to
		// "2.0".
		String json = getGson().toJson(rqBean, RqStatisBean.class);
		log("入参json：" + json);
		return getEncryptedParams(json, "2.0", "statVer");
	}
	
	/**
	 * The form holds two fields: the version key and ENCODE_DATA, which carries the encrypted
	 * JSON.
	 */
	private HashMap<String, String> getEncryptedParams(String json, String verValue, String verKey) {
		HashMap<String, String> params = new HashMap<>();
		params.put(verKey, verValue);
		params.put("ENCODE_DATA", EncryptUtil.DBT_DynamicEncrypt(json));
		log("加密后：" + params.toString());
		return params;
	}

	private class HeaderStringComRequest extends StringRequest {

		private HashMap<String, String> paramsMap;

		public HeaderStringComRequest(int method, String url, HashMap<String, String> paramsMap,
				Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener,
					errorListener);
			this.paramsMap = paramsMap;
			// Zero retries, so each upload is one attempt bounded by TIME_OUT.
			setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		}


		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			// Sends the prepared map as the POST form body.
			return paramsMap != null ? paramsMap : super.getParams();
		}

	}

	private String getFullUrl(String url) {
		String fullUrl;
		// Either the app's debug flag or setDebug selects the debug base. Otherwise, AppLocation
		// equal to 1 selects the foreign base and any other value selects the default base.
		if (UserApp.isDebugVersion() || isDebug) {
			fullUrl = webUrlBase_bebug + url;
			log("地址：" + webUrlBase_bebug);
		} else {
			if (ContantReader.getAdsContantValueInt("AppLocation", 0) == 1) {
				log("地址：" + webUrlBase_foreign);
				fullUrl = webUrlBase_foreign + url;
			} else {
				log("地址：" + webUrlBase);
				fullUrl = webUrlBase + url;
			}
		}
		return fullUrl;
	}

	private RqStatisBean createRequestBean(Context ctx) {
		// If building fails, the bean may be only partly filled, or null when the failure comes
		// before construction.
		RqStatisBean requestBean = null;
		try {
			String appCHL = UserApp.getAppChannelStatic();
			requestBean = new RqStatisBean();
			ApplicationInfo ai = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			String appUmKey = ai.metaData.getString("UMENG_APPKEY");
			requestBean.setAppId(appUmKey);
			requestBean.setPkg(ctx.getPackageName());
			requestBean.setChnl(appCHL);
			requestBean.setDevType("1");
			requestBean.setOsVer(String.valueOf(android.os.Build.VERSION.SDK_INT));

			// Reads preferences through the context field rather than ctx; an empty string means
			// the value was not found.
			String installVersion = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString("user_installVersion", "");
			requestBean.setInstallVer(installVersion);
			log("获取初始安装版本号：" + installVersion);
			requestBean.setDeviceId(UserApp.getDeviceId(false));
		} catch (Exception e) {
			log("构建requestBean出错，" + e.getMessage());
		}
		return requestBean;
	}

	/**
	 * Forces the debug base URL even when the app build is not a debug build.
	 */
	public static void setDebug(boolean isDebug) {
		DBTStatisticsAgent.isDebug = isDebug;
	}

}
