/*
 * Keeps the app's downloadable modules (main, must, ui and a fallback type) in step with a server
 * and routes work to a background service, running one queued intent at a time on the
 * IntentService worker thread. onHandleIntent picks a branch from the "from" extra or the action;
 * syncModule asks queryUpdateInfo for the update list, queues downloads and blocks until
 * onDownloadFinished has cleared each type, which saves versions and flags into moduleConfig. When
 * the first request fails, checkDomain refreshes stored domains before one retry. A set of check
 * methods each open a prompt activity when an integration rule fails, and onStartCommand can put
 * the service in the foreground first.
 */
package com.galtenor.assetsonly.base;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.assetsonly.util.ExtraConfig;
import com.galtenor.assetsonly.util.Logger;
import com.galtenor.assetsonly.preferences.PreferencesHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * 将当前base版本与服务器比对，如有必要，更新到最新版本
 * 
 */
public class BaseService extends IntentService implements DownloadManager.DownloadListener {

	/**
	 * Shared singleton download queue; it is also the monitor that syncModule waits on and
	 * onDownloadFinished notifies, so both must synchronize on this same object.
	 */
	private DownloadManager downloader;
	private BaseUtil baseUtil;
	/**
	 * Reassigned at the start of every onHandleIntent call, so every helper works on the config
	 * picked for the current intent.
	 */
	private ModuleConfig moduleConfig;
	/**
	 * Set from the "startForground" extra in onStartCommand, which runs on the main thread before
	 * the intent reaches onHandleIntent.
	 */
	private boolean startForeground;

	public BaseService() {
		super("BaseService");
	}
	/**
	 * Returns the largest argument, but never less than 0 because the running max starts at 0; for
	 * example maxOf(3, 1, 5) gives 5 and maxOf(-2, -7) gives 0.
	 */
	private int maxOf(int ...i){
		int max=0;
		if(i!=null){
			for(int temp:i){
				if(temp>max){
					max=temp;
				}
			}
		}
		return max;
	}
	/**
	 * Blocks the calling thread until every update returned for sdkVer has finished downloading,
	 * or until the early cache copy returns. When cache is true and sdkVer equals the installed
	 * base version, no network request is made.
	 */
	private void syncModule(int sdkVer, boolean cache) {
		if (cache && sdkVer == baseUtil.getSdkVersion()) {
			// 版本与当前base一致时，直接复制已有配置
			Logger.d("BaseService", "copy from cache");
			ModuleConfig cachecfg = ModuleConfig.getInstance(getApplicationContext());
			// Copies the shared instance's settings into moduleConfig, which for cached intents is
			// a separate instance made by ModuleConfig.newInstance.
			ModuleConfig.copyFrom(cachecfg, moduleConfig);
			return;
		}
		List<UpdateInfo> list = queryUpdateInfo(sdkVer, cache);
		for (UpdateInfo info : list) {
			String url = info.url;
			int i = url.lastIndexOf('/');

			// The local file name is the last URL path segment plus ".dload"; a URL ending in "/"
			// yields just ".dload".
			String filename = url.substring(i + 1) + ".dload";
			DownloadTask task = new DownloadTask(info.type, info.url,
					info.source, moduleConfig.getDownloadDir() + filename, this,
					info);
			// In cache mode, zip entries get a task built but are never queued.
			if (cache && TextUtils.equals("zip", info.type)) {
				continue;
			}
			downloader.enqueue(task, this);
		}

		// 等待队列中的下载任务完成（状态0表示空闲）
		boolean needwait = false;
		// Rechecks every listed type after each wakeup, because notifyAll fires once per finished
		// task and the other types may still be running. wait() releases the monitor, which lets
		// onDownloadFinished enter its synchronized block.
		do {
			synchronized (downloader) {
				needwait = false;
				for (UpdateInfo info : list) {
					Logger.d("BaseService", "type="+info.type+" status="+downloader.getStatus(info.type));
					if (downloader.getStatus(info.type) != 0) {
						needwait = true;
						break;
					}
				}
				if (needwait) {
					try {
						downloader.wait();
					} catch (InterruptedException e) {
						// An interrupt is only logged; needwait stays true, so the loop keeps
						// waiting.
						e.printStackTrace();
					}
				}
			}
		} while (needwait);

		// Runs after all downloads are done, so a failed or partial first install is handed to
		// restore.
		if (!moduleConfig.sdkExists()) {
			moduleConfig.restore();
		}
	}
	/**
	 * Returns false and opens the prompt (dialogtype 6, mergeErrType 2) when a provider declared
	 * by this package has a name starting with prefix, outside the two excluded sub-prefixes, and
	 * an authority not scoped to this package.
	 */
	private boolean checkAuthorities(){
		boolean checkOk=true;
		StringBuilder errorContent=new StringBuilder();
		String pkg = getPackageName();
		String prefix="com.galtenor";
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo=null;
		if(pm!=null){
			try{
				packageInfo = pm.getPackageInfo(pkg,PackageManager.GET_PROVIDERS);
			}catch(Exception e ){
				Logger.d("BaseService", "checkAuthorities");
				e.printStackTrace();
			}
			if(packageInfo!=null){
					ProviderInfo[] providers = packageInfo.providers;
					if(providers!=null){
						for(ProviderInfo provider:providers){
							if(provider.name!=null&&provider.name.startsWith(prefix)){
								String authority=null;
								if(!provider.name.startsWith(prefix+".demohu")&&!provider.name.startsWith(prefix+".yungame")){
									authority = provider.authority;
									// Example: with package "my.app", authority
									// "other.app:com.x.P" fails because it does not start with
									// "my.app:" and ":com" sits at index 9, so "other.app" is
									// appended. The break stops the scan at the first such
									// provider.
									if(authority!=null&&!authority.startsWith(pkg+":")&&provider.authority.indexOf(":com")>0){
										errorContent.append("\r\n"+authority.substring(0,authority.indexOf(":com")));
										break;
									}
								}
							}
							}
					}
				}
			// Package lookup errors are only logged; with no providers read, errorContent stays
			// empty and the check passes.
			if((!TextUtils.isEmpty(errorContent.toString()))){
				checkOk=false;
				int dialogtype = 6;
				int mergeErrType = 2;
				Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
				intent.setPackage(pkg);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("dialogtype", dialogtype);
				intent.putExtra("mergeErrType", mergeErrType);
				intent.putExtra("errContent",errorContent.toString());
				startActivity(intent);
			}
		}
		return checkOk;
	}
	/**
	 * Compares the channel id range against the SELECTED_AREA flag (default 0). Ids below 800000
	 * fail with area 1 or 2, ids above 800000 fail with area 0; for example id 500 with area 2
	 * opens the prompt and returns false. An id of exactly 800000 matches neither branch and
	 * passes.
	 */
	private boolean checkArea(Context context){
		boolean checkOk=false;
		int selectedArea = FlagUtil.get(context, "SELECTED_AREA", 0);
		int channelId=BaseUtil.getInstance(context).getChannelId();
		int dialogtype = 6;
		int mergeErrType = 4;
		Intent intent=new Intent("com.galtenor.open.action.startPromptActivity");
		intent.setPackage(getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("dialogtype", dialogtype);
		intent.putExtra("mergeErrType", mergeErrType);
		intent.putExtra("MainChId", channelId);
		if(channelId<800000&&(selectedArea==1||selectedArea==2)){
			intent.putExtra("errContent","LBConfig.AREA_CN");
			startActivity(intent);
		}else if(channelId>800000&&selectedArea==0){
			intent.putExtra("errContent","LBConfig.AREA_OVS or LBConfig.AREA_TW");
			startActivity(intent);
		}else{
			checkOk=true;
		}
		return checkOk;
		
	}
	/**
	 * Returns the update entries the server lists, or an empty list when throttled or on any
	 * error. Entries parsed before an exception are kept, since the catch sits outside the parse
	 * loop and the list is returned after it.
	 */
	private List<UpdateInfo> queryUpdateInfo(int sdkversion, boolean cache) {

		long start=System.currentTimeMillis();
		String key = "";
		// The "v2_" prefix gives cached requests their own last-check timestamp, so they are
		// throttled separately from normal ones.
		if (cache) {
			key = "v2_";
		}
		Logger.d("BaseService", "queryUpdateInfo entered..");
		long last = PreferencesHelper.getLong(this,
				"lebian_module_base", "last_time", 0);
		// When over one hour has passed since checkDomain last stored a domain list, the stored
		// domains are dropped.
		if (start - last > 1 * 60 * 60 * 1000) {
			PreferencesHelper.remove(this,
					"lebian_module_base", "sDomain");
			PreferencesHelper.remove(this,
					"lebian_module_base",
					"lDomain");
		}
		List<UpdateInfo> list = new ArrayList<UpdateInfo>();

		long chkinv=PreferencesHelper.getLong(this, "lebian_module_base", "chksdk_interval",
				10000L);
		last = PreferencesHelper.getLong(this,
				"lebian_module_base", key + "last_chksdk", 0);
		// Throttle: the interval defaults to 10000 ms. A check 4000 ms after the last one returns
		// an empty list; Math.abs also throttles when the clock has moved backwards by less than
		// the interval.
		if (Math.abs(start-last) < chkinv) 
			return list;

		// The timestamp is written before the request, so a failed request still starts a new
		// throttle window.
		PreferencesHelper.putLong(this, "lebian_module_base",
						key + "last_chksdk", start);
		StringBuilder sb = new StringBuilder(baseUtil.getUrlRoot() + "chksdkupdate.php");
		sb.append("?chid=" + baseUtil.getChannelId());
		sb.append("&sdkver=" + sdkversion);
		sb.append("&mainver=" + moduleConfig.getMainVer());
		sb.append("&compver=" + moduleConfig.getVMVer());
		sb.append("&mustver=" + moduleConfig.getMustVer());
		sb.append("&uiver=" + moduleConfig.getUIVer());

		try {
			String cpmeta = baseUtil.getCpMeta();
			sb.append("&cpmeta="
					+ URLEncoder.encode(cpmeta, "UTF-8").replaceAll("\\+", "%20"));
			sb.append("&type=" + baseUtil.getType());
			String pkg=getPackageName();
			sb.append("&pkg=" + pkg);
			sb.append("&vercode="
					+ URLEncoder.encode(String.valueOf(baseUtil.getVersionCode(getPackageResourcePath())), "UTF-8")
					.replaceAll("\\+", "%20"));

			// 生成RequestParams请求参数
			RequestParams params = new RequestParams();
			params.setSdk(Build.VERSION.SDK_INT);
			params.setRelease(Build.VERSION.RELEASE);
			String uid = PreferencesHelper.getString(this,
					"lebian_module_userinfo",
					"uid", null);
			params.setUid(uid);
			params.setCpuAbi2(URLEncoder.encode(Build.CPU_ABI2, "UTF-8")
					.replaceAll("\\+", "%20"));
			params.setCpuAbiList(URLEncoder.encode(BaseUtil.getProp("ro.product.cpu.abilist"), "UTF-8")
					.replaceAll("\\+", "%20"));
			params.setCpuAbiList32(URLEncoder.encode(BaseUtil.getProp("ro.product.cpu.abilist32"), "UTF-8")
					.replaceAll("\\+", "%20"));
			params.setCpuAbiList64(URLEncoder.encode(BaseUtil.getProp("ro.product.cpu.abilist64"), "UTF-8")
					.replaceAll("\\+", "%20"));

			// boardinfo
			params.setBrand(URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll(
					"\\+", "%20"));
			params.setManufacturer(URLEncoder.encode(Build.MANUFACTURER,
					"UTF-8").replaceAll("\\+", "%20"));
			params.setModel(URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll(
					"\\+", "%20"));
			params.setProduct(URLEncoder.encode(Build.PRODUCT, "UTF-8")
					.replaceAll("\\+", "%20"));
			String cpuabi = BaseUtil.getProp("ro.product.cpu.abi");
			// Uses the system property only when it says x86; any other value, including an empty
			// one, is replaced by Build.CPU_ABI.
			if (!"x86".equalsIgnoreCase(cpuabi))
				cpuabi = Build.CPU_ABI;
			params.setCpuAbi(URLEncoder.encode(cpuabi, "UTF-8").replaceAll("\\+", "%20"));
			String deviceid = baseUtil.getDeviceId(this);
			if (deviceid != null && deviceid.length() > 0) {
				params.setDeviceId(deviceid);
			}
			String androidid = baseUtil.getAndroidId(this);
			if (androidid != null && androidid.length() > 0) {
				params.setAndroidId(androidid);
			}

			if (ExtraConfig.hasExtra()) {
				params.setExtra(ExtraConfig.getExtra());
			}
			String data = RequestEncoder.encode(params);
			// The encoded payload is URL-encoded without the "%20" replacement applied to the
			// other fields.
			sb.append("&data=" + URLEncoder.encode(data, "UTF-8"));
			Log.d("BaseService", "chkinf i:" + params.getUid() + " c:"
					+ params.getSdk() + " r:" + params.getRelease() + " b:"
					+ params.getBrand() + " m:" + params.getModel());

			HttpResponse response = NetworkUtil.request(sb.toString(), this);
			// On failure, checkDomain may store new domains; the query string from
			// "chksdkupdate.php" onward is then kept and prefixed with whatever getUrlRoot returns
			// now, and the request is retried once.
			if (response.code != 200) {
				checkDomain();
				String temp = sb.toString();
				int i = temp.indexOf("chksdkupdate.php");
				String newUrl = baseUtil.getUrlRoot() + temp.substring(i, temp.length());
				response = NetworkUtil.request(newUrl, this);
			}
			if (response.code == 200) {
				InputStream is = new ByteArrayInputStream(response.body.getBytes());
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setInput(is, "UTF-8");

				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (xmlPullParser.getName().equalsIgnoreCase("info")) {
							String type = xmlPullParser.getAttributeValue(null,
									"tp");
							String flag = xmlPullParser.getAttributeValue(null,
									"flag");
							String source = xmlPullParser.getAttributeValue(
									null, "source");
							String vcode = xmlPullParser.getAttributeValue(null,
									"vcode");
							String vsize = xmlPullParser.getAttributeValue(null,
									"vsize");
							String vmd5 = xmlPullParser.getAttributeValue(null,
									"vmd5");
							
							// An info tag missing any of the six attributes is skipped silently; a
							// non-numeric vcode or vsize throws and ends parsing.
							if (type != null && flag != null && source != null
									&& vcode != null && vsize != null
									&& vmd5 != null) {
								Logger.d("BaseService", "queryUpdateInfo flag=" + flag
												+ ", source=" + source
												+ ", vcode=" + vcode
												+ ", vsize=" + vsize + ", vmd5="
												+ vmd5+", type="+type);
								list.add(new UpdateInfo(type, flag,
										source, Integer.parseInt(vcode),
										Long.parseLong(vsize), vmd5));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					eventType = xmlPullParser.next();
				}
				is.close();
			}
		} catch (Exception e) {
			Logger.d("BaseService", "queryUpdateInfo e=" + e);
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Requests a domain list and stores any non-empty "sn" and "ln" values; "sl" is only logged.
	 * Every error is swallowed, so the caller carries on with whatever domains are stored.
	 */
	private void checkDomain() {
		Logger.d("BaseService", "checkDomain entered");
		StringBuilder sb = new StringBuilder(baseUtil.getDomain());

		sb.append("?chid=" + baseUtil.getChannelId());
		try {
			String cpmeta = baseUtil.getCpMeta();
			// Unlike queryUpdateInfo, spaces stay encoded as "+" here, and an encoding failure
			// just leaves cpmeta out.
			sb.append("&cpmeta=" + URLEncoder.encode(cpmeta, "UTF-8"));
		} catch (Exception e) {

		}

		sb.append("&type=" + baseUtil.getType());
		sb.append("&sdkver=" + baseUtil.getSdkVersion());
		String uid = PreferencesHelper.getString(this, "lebian_module_userinfo",
				"uid", null);
		if (uid != null) {
			sb.append("&uid=" + uid);
		}
		// bssl is "0" when USE_HTTP_OR_HTTPS is 0 and "1" for any other value.
		int useHttp=FlagUtil.get(this, "USE_HTTP_OR_HTTPS", 0);
		String httpStr="&bssl=";
		if(useHttp==0){
			httpStr+="0";
		}else{
			httpStr+="1";
		}
		sb.append(httpStr);
		try {
			String url = sb.toString();
			HttpResponse response = NetworkUtil.request(url, this);
			if (response.code == 200) {
				InputStream input = new ByteArrayInputStream(response.body.getBytes());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, "UTF-8");
				int type = parser.getEventType();
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equalsIgnoreCase("dlist")) {
							String sDomain = parser.getAttributeValue("", "sn");
							String lDomain = parser.getAttributeValue("", "ln");
							String sHTTP = parser.getAttributeValue("", "sl");
							Logger.d("BaseService", "replace sDomain:"
									+ sDomain + " lDomain:" + lDomain + " sHTTP:"+sHTTP);
							if (sDomain != null && sDomain.length() > 0) {
								PreferencesHelper.putString(
										BaseService.this,
										"lebian_module_base",
										"sDomain", sDomain);
							}

							if (lDomain != null && lDomain.length() > 0) {
								PreferencesHelper.putString(
										BaseService.this,
										"lebian_module_base",
										"lDomain", lDomain);
							}

							// Written for each dlist tag, even one with empty attributes;
							// queryUpdateInfo reads this time for its one-hour domain reset.
							PreferencesHelper.putLong(this,
									"lebian_module_base",
									"last_time", System.currentTimeMillis());
						}
						break;
					}
					type = parser.next();
				}
				input.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Compares the four jars by version divided by 10000, so 10203 and 19999 both count as 1.
	 * Every value is at most max, so sum minus 4*max is zero only when all four equal max.
	 * Example: 2, 2, 2, 1 gives 7 - 8 = -1, and the jar at 1 is listed in the prompt (mergeErrType
	 * 6).
	 */
	private boolean checkJarVersionMatch(){
		boolean equal=false;
		int baseVer=baseUtil.getSdkVersion()/10000;
		int mainVer=moduleConfig.getOriginalMainVer()/10000;
		int mustVer=moduleConfig.getOriginalMustVer()/10000;
		int uiVer=moduleConfig.getOriginalUIVer()/10000;
		Log.d("BaseService","checkJarVersionMatch baseVer : "+baseVer+" mainVer : "+mainVer
				+" mustVer : "+mustVer+" uiVer : "+uiVer);
		int max=maxOf(baseVer,mainVer,mustVer,uiVer);
		int result=baseVer+mainVer+mustVer+uiVer-4*max;
		if(result!=0){
			StringBuilder sb=new StringBuilder();
			Map<String,Integer> versionMap=new HashMap<String,Integer>();
			versionMap.put("assetsonly.jar", mainVer);
			versionMap.put("lbmust.jar", mustVer);
			versionMap.put("lbui.jar", uiVer);
			versionMap.put("lebianbase.jar", baseVer);
			Set<String> keys=versionMap.keySet();
			// HashMap order is unspecified, so the order of names in errContent can vary.
			for(String temp:keys){
				if(versionMap.get(temp)<max){
					sb.append(temp).append(" ");
				}
			}
			Intent intent=new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("dialogtype", 6);
			intent.putExtra("mergeErrType", 6);
			intent.putExtra("errContent", sb.toString());
			startActivity(intent);
		}else{
			equal=true;
		}
		
		return equal;
	}
	/**
	 * Only checks that the asset can be opened; its content is not read. A missing asset opens the
	 * prompt with mergeErrType 3.
	 */
	private boolean checkAssetsFlag(){
		boolean flagOk=false;
		InputStream is=null;
		try{
			is=getAssets().open("lebianFlag.xml");
			flagOk=true;
		}catch(IOException e){
			e.printStackTrace();
			Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("dialogtype", 6);
			intent.putExtra("mergeErrType",3);
			intent.putExtra("errContent","\r\nassets/lebianFlag.xml");
			startActivity(intent);
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flagOk;
	}
	/**
	 * Collects every required permission the manifest does not request and reports all of them in
	 * one prompt (mergeErrType 1). GET_TASKS is required only below API 21.
	 */
	private boolean checkPermissions(){
		boolean permissionOk=true;
		StringBuilder errorContent=new StringBuilder();
		String[] permissions= {"android.permission.GET_DETAILED_TASKS","android.permission.REORDER_TASKS", 
			"android.permission.INTERNET","android.permission.ACCESS_NETWORK_STATE",
			 "android.permission.ACCESS_WIFI_STATE"};
		ArrayList<String> permissionList=new ArrayList<String>(Arrays.asList(permissions));
		if(Build.VERSION.SDK_INT<21){
			permissionList.add("android.permission.GET_TASKS");
		}
		String pkg = getPackageName();
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo=null;
		if(pm!=null){
			try{
				packageInfo = pm.getPackageInfo(pkg,PackageManager.GET_PERMISSIONS);
				if(packageInfo!=null){
					List<String> requestedPermission=Arrays.asList(packageInfo.requestedPermissions);
					for(String permission:permissionList){
						if(!requestedPermission.contains(permission)){
							errorContent.append("\r\n"+permission);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(!TextUtils.isEmpty(errorContent.toString())){
			permissionOk=false;
			int dialogtype = 6;
			int mergeErrType = 1;
			Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(pkg);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("dialogtype", dialogtype);
			intent.putExtra("mergeErrType", mergeErrType);
			intent.putExtra("errContent", errorContent.toString());
			startActivity(intent);
		}
		return permissionOk;
	}
	/**
	 * Fails when getSecId returns null or exactly "def.d", and opens a prompt with dialogtype 13
	 * and the errMsg extra rather than an errContent.
	 */
	private boolean checkSecId(){
		boolean safe=true;
		String secId = baseUtil.getSecId();
		if(secId==null||secId.equals("def.d")){
			safe=false;
			Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("dialogtype", 13);
			intent.putExtra("errMsg", "LEBIAN_SECID");
			startActivity(intent);
		}
		return safe;
	}
	/**
	 * Passes when either USE_BWBX or USE_REGENG is set; with both false it opens the prompt with
	 * mergeErrType 5 and no errContent.
	 */
	private boolean checkUserBw(){
		boolean allowUseBw=false;
		boolean useBwBx=FlagUtil.get(this, "USE_BWBX", false);
		boolean useRegeng=FlagUtil.get(this, "USE_REGENG", false);
		if(!useBwBx&&!useRegeng){
			Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("dialogtype", 6);
			intent.putExtra("mergeErrType", 5);
			startActivity(intent);
		}else{
			allowUseBw=true;
			Logger.d("BaseService","ub is:"+useBwBx+" ur is:"+useRegeng);
		}
		return allowUseBw;
	}
	/**
	 * 后台启动前台服务
	 */
	private void startForegroundNotification() {
		// Reflection lets this compile and run on platforms without NotificationChannel (added in
		// API 26); there any step throws, the exception is only logged, and the service keeps
		// running without going to the foreground.
		try {
			//创建通知渠道
			Class<?> channelClass = Class.forName("android.app.NotificationChannel");
			Constructor<?> constructor = channelClass.getDeclaredConstructor(String.class, CharSequence.class, int.class);
			Object notificationChannel = constructor.newInstance("id", "notification", NotificationManager.IMPORTANCE_LOW);

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Method createNotificationChannel = manager.getClass().getDeclaredMethod("createNotificationChannel", channelClass);
			createNotificationChannel.setAccessible(true);
			createNotificationChannel.invoke(manager, notificationChannel);

			//创建notification
			Class<?> builderClass = Class.forName("android.app.Notification$Builder");
			Constructor<?> builderConstructor = builderClass.getDeclaredConstructor(Context.class, String.class);
			Object notification = builderConstructor.newInstance(this, "id");

			Method setSmallIconMethod = builderClass.getDeclaredMethod("setSmallIcon", int.class);
			setSmallIconMethod.setAccessible(true);
			// The app's own launcher icon is used as the small icon, since a notification needs
			// one to be built.
			int appIconResId = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
			notification = setSmallIconMethod.invoke(notification, appIconResId);

			Method buildMethod = builderClass.getDeclaredMethod("build");
			buildMethod.setAccessible(true);
			notification = buildMethod.invoke(notification);

			startForeground(97, (Notification) notification);
		} catch (Exception e) {
			Logger.d("BaseService", "startForeground err: " + e);
		}
	}
	/**
	 * Called by DownloadManager for each task. It must end with removeTask and notifyAll under the
	 * downloader lock, or syncModule would wait forever.
	 */
	@Override
	public void onDownloadFinished(DownloadTask task) {
		// 4: 下载完成, 5: 下载失败
		if (task.eventType == 4) {
			// Any type other than main, must or ui is treated as the vm module and also sets the
			// "vmupdate" preference.
			UpdateInfo info = (UpdateInfo) task.info;
			String destdir = "";
			if (task.type.equals("main")) {
				destdir = moduleConfig.getDownloadDir() + "main/";
				moduleConfig.setMainVer(info.vcode);
				moduleConfig.setMainFlag(info.flag);
			} else if (task.type.equals("must")) {
				destdir = moduleConfig.getDownloadDir() + "must/";
				moduleConfig.setMustVer(info.vcode);
				moduleConfig.setMustFlag(info.flag);
			} else if (task.type.equals("ui")) {
				destdir = moduleConfig.getDownloadDir() + "ui/";
				moduleConfig.setUIVer(info.vcode);
				moduleConfig.setUIFlag(info.flag);
			} else {
				destdir = moduleConfig.getDownloadDir() + "vm/";
				moduleConfig.setVMVer(info.vcode);
				PreferencesHelper.putBoolean(this,
						"lebian_module_base", "vmupdate", true);
				moduleConfig.setVMFlag(info.flag);
			}

			new File(destdir).mkdirs();
			File f = new File(task.path);
			// Version and flag are set before unzipping; if unzip or save throws, revert is called
			// instead of save. The downloaded archive is deleted whatever the outcome.
			try {
				BaseUtil.unzip(f, destdir);
				moduleConfig.save(false);
			} catch (Exception e) {
				e.printStackTrace();
				moduleConfig.revert();
			} finally {
				f.delete();
			}
			Logger.d("BaseService", "finish "+task.type);
		} else if (task.eventType == 5) {
			File f = new File(task.path);
			f.delete();
		}

		// Runs for every event type, including ones other than 4 and 5, so the waiting loop always
		// gets woken.
		synchronized (downloader) {
			downloader.removeTask(task.type);
			downloader.notifyAll();
		}
	}

	/**
	 * Runs on the worker thread, one intent at a time, so a blocking syncModule delays every later
	 * intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		baseUtil = BaseUtil.getInstance(getApplicationContext());
		downloader = DownloadManager.getInstance();
		int from = intent.getIntExtra("from", 0);
		String action = intent.getAction();

		Logger.d("BaseService", "from=" + from + ", action=" + action);
		// Cached intents (from == 4) get a fresh config instance; every other path shares the
		// singleton.
		if (from == 4) {
			moduleConfig = ModuleConfig.newInstance(getApplicationContext(),
					true);
		} else {
			moduleConfig = ModuleConfig.getInstance(getApplicationContext());
		}

		/**
		 * 接收缓存Intent
		 */
		if (from == 4) {
			syncModule(intent.getIntExtra("sdkVersion", 0), true);
			if (NetworkUtil.isConnected(this)) {
				Bundle bundle=null;
				// With no SDK installed yet, the background task is asked to start the game, and
				// to query unless AUTO_CHECK_NEWVER_ONSTART is false (default true).
				if (!moduleConfig.sdkExists()) {
					bundle=new Bundle();
					bundle.putBoolean("startGame", true);
					if(FlagUtil.get(this, "AUTO_CHECK_NEWVER_ONSTART", true)){
						bundle.putBoolean("startQuery", true);
					}
					moduleConfig.startBg(bundle);
				}else {
					try {
						if (BaseUtil.shouldDelay(this)) {
							// Optional 3 s delay on the worker thread before handing the original
							// intent to BGService as RescueService; the cached path also sets the
							// "vm" extra.
							Thread.sleep(3 * 1000);
						}
						Intent sendIntent = new Intent(
								"com.galtenor.assetsonly.action.BGService");
						sendIntent
								.setComponent(new ComponentName(
										this,
										"com.galtenor.assetsonly.main.BGService"));
						sendIntent.putExtra("target", "RescueService");
						sendIntent.putExtra("intent", intent);
						sendIntent.putExtra("vm", true);
						sendIntent.setPackage(getPackageName());
						BaseUtil.startService(sendIntent, this);
					} catch (Exception e) {
						Logger.d("BaseService",
								"startBG ACTION_BGSERVICE_GENERIC e=" + e);
					}
				}
			}
		} else if (from == 1) {
			// Read before syncModule runs, so it reflects whether the SDK existed before this sync
			// downloaded anything.
			boolean moduleSync = !moduleConfig.sdkExists(); // sdk是否尚不存在
			if (NetworkUtil.isConnected(this)) {
				syncModule(baseUtil.getSdkVersion(), false);
				Bundle bundle=null;
				if (moduleSync) {
					bundle=new Bundle();
					bundle.putBoolean("startGame", true);
					if(FlagUtil.get(this, "AUTO_CHECK_NEWVER_ONSTART", true)){
						bundle.putBoolean("startQuery", true);
					}
					moduleConfig.startBg(bundle);
				}else{
					try {
						if (BaseUtil.shouldDelay(this)) {
							Thread.sleep(3 * 1000);
						}
						Intent sendIntent = new Intent(
								"com.galtenor.assetsonly.action.BGService");
						sendIntent
								.setComponent(new ComponentName(
										this,
										"com.galtenor.assetsonly.main.BGService"));
						sendIntent.putExtra("target", "RescueService");
						sendIntent.putExtra("intent", intent);
						sendIntent.setPackage(getPackageName());
						BaseUtil.startService(sendIntent, this);
					} catch (Exception e) {
						Logger.d("BaseService",
								"startBG ACTION_BGSERVICE_GENERIC e=" + e);
					}
				}
			}
			// The checks chain with &&, so they stop at the first failure and open at most one
			// prompt per intent. Only when all seven pass is check_imploded stored, which stops
			// them from running again.
			boolean isImploded = PreferencesHelper.getBoolean(this,"lebian_module_base","check_imploded", false);
			if(!isImploded){
				if(checkUserBw()&&checkPermissions()&&checkAuthorities()&&checkAssetsFlag()&&checkArea(this)&&checkSecId()&&checkJarVersionMatch()){
					PreferencesHelper.putBoolean(this,"lebian_module_base","check_imploded", true);
				}
			}
		} else if (from == 2) {

			Parcelable parcelable = intent.getParcelableExtra("intent");
			// A forwarded extra that is missing or not an Intent ends handling here.
			if (!(parcelable instanceof Intent)) {
				return;
			}
			Intent receiverIntent = (Intent) parcelable;
			String rcvaction = receiverIntent.getAction();
			Logger.d("BaseService", "forwarded action=" + rcvaction);

			if (rcvaction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				Logger.d("BaseService", "connected="
						+ NetworkUtil.isConnected(this));
				if (NetworkUtil.isConnected(this)) {
					long last = PreferencesHelper.getLong(BaseService.this,
							"lebian_module_base", "last_chk_nw", 0);
					long now = System.currentTimeMillis();
					int min = PreferencesHelper.getInt(this,
							"lebian_module_base", "nw_interval", 10);
					// nw_interval is in minutes (default 10, i.e. 600000 ms); connectivity changes
					// within that window after the last sync are ignored. The time is stored
					// before syncing, so a failed sync still counts.
					if (now - last > min * 60 * 1000) {
						PreferencesHelper.putLong(BaseService.this,
								"lebian_module_base", "last_chk_nw",
								now);

						syncModule(baseUtil.getSdkVersion(), false);
							if (moduleConfig.sdkExists()) {
							Bundle bundle=new Bundle();
							bundle.putBoolean("checkPeriod", true);
							moduleConfig.startBg(bundle);
							
							// 后台未运行且允许联网时，通知BGService
							if (!BaseUtil.isBackgroundRunning(this)) {
								boolean networkAllowed = BaseUtil.isNetworkAllowed(this);
								if (networkAllowed) {
									try{
										Intent sendIntent = new Intent(
												"com.galtenor.open.action.bwbxdla");
										sendIntent.setPackage(getPackageName());
										sendIntent
												.setComponent(new ComponentName(
														this,
														"com.galtenor.assetsonly.main.BGService"));
										sendIntent.putExtra("netChange", true);
										BaseUtil.startService(sendIntent,this);
									}catch(Exception e){
									Logger.d("BaseService",
											"startBG ACT_BWBX_DOWLOADALL e=" + e);
									}
								}
							}
						}
					}
				}
			} else {
				// Every other forwarded broadcast goes to BGService as ReceiverService, and only
				// once the SDK exists; without it the broadcast is dropped.
				if (moduleConfig.sdkExists()) {
					try {
						Intent sendIntent = new Intent(
								"com.galtenor.assetsonly.action.BGService");
						sendIntent
								.setComponent(new ComponentName(
										this,
										"com.galtenor.assetsonly.main.BGService"));
						sendIntent.putExtra("target", "ReceiverService");
						sendIntent.putExtra("intent", receiverIntent);
						sendIntent.setPackage(getPackageName());
						BaseUtil.startService(sendIntent, this);
					} catch (Exception e) {
						Logger.d("BaseService",
								"startBG ACTION_BGSERVICE_GENERIC e=" + e);
					}
				}
			}
		} else if (action != null
				&& action.equals("com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
			if (moduleConfig.sdkExists()) {
				try {
					Intent sendIntent = new Intent(
							"com.galtenor.assetsonly.action.BGService");
					sendIntent
							.setComponent(new ComponentName(
									this,
									"com.galtenor.assetsonly.main.BGService"));
					sendIntent.putExtra("target", "CrashReportService");
					sendIntent.putExtra("intent", intent);
					sendIntent.setPackage(getPackageName());
					BaseUtil.startService(sendIntent, this);
				} catch (Exception e) {
					Logger.d("BaseService", "startBG CRASH_REPORT_SERVICE_ACTION e="
							+ e);
				}
			}
		} else if (action != null
				&& action.equals("com.galtenor.assetsonly.action.BaseService")) {
			// A "wakeup" reason targets StartQueryService; for any other reason no target extra is
			// set and the intent is passed on as it is.
			if (moduleConfig.sdkExists()) {
				String reason = intent.getStringExtra("reason");
				String target = null;
				if (reason != null && reason.equals("wakeup")) {
					target = "StartQueryService";
				}

				try {
					Intent sendIntent = new Intent(
							"com.galtenor.assetsonly.action.BGService");
					sendIntent
							.setComponent(new ComponentName(
									this,
									"com.galtenor.assetsonly.main.BGService"));
					if (target != null) {
						sendIntent.putExtra("target", target);
					}
					sendIntent.putExtra("intent", intent);
					sendIntent.setPackage(getPackageName());
					BaseUtil.startService(sendIntent, this);
				} catch (Exception e) {
					Logger.d("BaseService",
							"startBG ACTION_BGSERVICE_GENERIC e=" + e);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so the foreground notification is up
	 * before onHandleIntent starts; the return value of the superclass is passed through
	 * unchanged.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		if(intent!=null){
			startForeground = intent.getBooleanExtra("startForground",false);
			Logger.d("BaseService", "onStartCommand:startForground= " + startForeground);
			if(startForeground){
				startForegroundNotification();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
	@Override
	public void onDestroy(){
		Logger.d("BaseService", "onDestroy");
		// Removes the notification too; this is also called when the service never went to the
		// foreground.
		stopForeground(true);//停止前台服务
		super.onDestroy();
	}
}
