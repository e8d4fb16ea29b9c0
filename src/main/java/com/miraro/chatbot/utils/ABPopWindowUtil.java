/*
 * Shows help or FAQ content in a WebView inside a PopupWindow that covers the screen, using one
 * shared instance. showURL stores its arguments in static fields, then init runs the build steps
 * in a fixed order: find the host activity, log the read count and inflate the views; configure
 * the WebView; choose what to load; apply notch margins; show the popup. The content comes from
 * one of four sources: inline HTML, an FAQ stored in one of two local stores, a POST request, or a
 * plain URL load. Dismissing the popup, or tapping its close area, tears down the WebView and
 * clears the singleton. A rotation rebuilds the popup from the same static values.
 */
package com.miraro.chatbot.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * 帮助文档弹框展示工具类
 *  
 */
public class ABPopWindowUtil {
	/**
	 * Reset to null in clearData after the WebView is destroyed, so the next getInstance call
	 * builds a new object.
	 */
	private static ABPopWindowUtil instance;
	private Activity mActivity;
	private RelativeLayout rl_bot_faq_webview;
	private LinearLayout ab_bot_faq_webview;
	private WebView ab_bot_faq_web_main;
	private LinearLayout ll_bot_faq_web_net_err;
	private TextView tv_bot_faq_web_net_retry;
	private ProgressBar ab_bot_faq_progressbar;
	/**
	 * The anchor view, the popup and the request values are static, so onConfigurationChanged and
	 * the retry button can call init again and rebuild the same content without the caller passing
	 * it again.
	 */
	private static View contentView;
	private static PopupWindow popupWindow;
	private static RelativeLayout rl_bot_faq_web_layout;
	private RelativeLayout rl_bot_faq_web;
	private static int sourceType;
	private ElvaDbData elvaDbData;
	private ElvaYYDbData elvaYYDbData;
	private static int reqType;
	private static String faqId;
	private static String url="";
	private static String args="";
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FrameLayout fullscreenContainer;
	/**
	 * Shared match-parent params, used both for the fullscreen holder and for the view placed
	 * inside it.
	 */
	private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private LinearLayout ll_bot_faq_web_close;
	/**
	 * Notch state set by notchAdapter: type 1 to 4 for the four brand-specific checks and 0 for
	 * the generic check on Android P and later. On other devices neither field changes, so the
	 * values from an earlier call remain.
	 */
	private static int type;
	private static boolean isNotch = false;
	
	/**
	 * BOT-直接回答列表FAQ类型
	 */
	private static final int SHOW_SOURCE_TYPE_BOT = 1;
	/**
	 * 帮助中心FAQ类型
	 */
	private static final int SHOW_SOURCE_TYPE_FAQ = 2;
	/**
	 * 转人工后人工回复FAQ类型
	 */
	private static final int SHOW_SOURCE_TYPE_OP = 3;

	/**
	 * 单条链接FAQ类型
	 */
	private static final int SHOW_SOURCE_TYPE_SINGLE_FAQ = 4;

	/**
	 * Lazily creates the shared instance and returns the same one until clearData resets it.
	 */
	public static ABPopWindowUtil getInstance(){
		if(instance == null){
			instance = new ABPopWindowUtil();
		}
		return instance;
	}

	/**
	 * Entry point: records every argument in the statics and builds and shows the popup at once.
	 * contentView anchors the popup, and its on-screen position sets the popup offset.
	 */
	public void showURL(String url, String faq_id, String args, int reqType, int sourceType, View contentView) {
		ABPopWindowUtil.contentView = contentView;
		ABPopWindowUtil.faqId = faq_id;
		ABPopWindowUtil.args = args;
		ABPopWindowUtil.reqType = reqType;
		ABPopWindowUtil.sourceType = sourceType;
		ABPopWindowUtil.url = url;
		init();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	private void init() {
		// The order matters: initView sets mActivity and every view field that the later steps
		// use, notchAdapter needs rl_bot_faq_web_layout, and the popup is shown last, once its
		// content is ready.
		initView();
		initSetWebView();
		initSetWebViewSettings();
		initShowMainView();
		notchAdapter();
		showBotFaqDetailPopWindow();
	}

	private void initView() {
		// The fragment's activity is used when a chat fragment exists, otherwise the chat
		// activity; one of the two must be available because mActivity is used unguarded below.
		if(ChatServiceActivity.getChatFragment()!=null){
			mActivity = ChatServiceActivity.getChatFragment().getActivity();
		}else{
			mActivity= ChatServiceActivity.getChatActivity();
		}
		ResUtils.clearResources();

		// Read-count logging happens only when a faqId is given, and it must parse as an integer,
		// because Integer.valueOf throws otherwise. Each source type sends its own fixed argument
		// pair, and any other sourceType logs nothing.
		if (!CommonUtils.isEmpty(faqId)) {
			if (sourceType == SHOW_SOURCE_TYPE_FAQ) {
				SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 1, 2);
			} else if (sourceType == SHOW_SOURCE_TYPE_OP) {
				SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId), 2, 0);
			} else if (sourceType == SHOW_SOURCE_TYPE_BOT) {
				SendLogUtil.statisticsFaqReadedNum(Integer.valueOf(faqId),1, 1);
			} else if (sourceType == SHOW_SOURCE_TYPE_SINGLE_FAQ) {
				SendLogUtil.statisticsSingleFaqReadedNum(Integer.valueOf(faqId),1, 2);
			}
		}

		// New store helpers are created on every init; disponseFaqView chooses between them.
		elvaDbData = new ElvaDbData();

		elvaYYDbData =new ElvaYYDbData();

		//开启窗口硬件加速
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// The root is inflated without a parent, and each child is found by a name that ResUtils
		// resolves at run time. The root later becomes the popup's content.
		ab_bot_faq_webview = (LinearLayout) LayoutInflater.from(mActivity)
				.inflate(ResUtils.getLayoutId(mActivity, "ab_bot_faq_webview"), null);
		rl_bot_faq_web_layout = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","rl_bot_faq_web_layout"));

		ll_bot_faq_web_close = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","ll_bot_faq_web_close"));
		ll_bot_faq_web_net_err = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","ll_bot_faq_web_net_err"));
		tv_bot_faq_web_net_retry = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","tv_bot_faq_web_net_retry"));
		rl_bot_faq_web = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","rl_bot_faq_web"));
		rl_bot_faq_webview = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","rl_bot_faq_webview"));
		ab_bot_faq_web_main = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","ab_bot_faq_web_main"));
		ab_bot_faq_progressbar = ab_bot_faq_webview.findViewById(ResUtils.getId(mActivity,"id","ab_bot_faq_progressbar"));
		// The retry control on the network-error panel re-runs the content selection through
		// sendNetRetryReq.
		tv_bot_faq_web_net_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNetRetryReq();
			}
		});
		// Done at inflate time, so the height reflects the orientation at the moment init runs.
		setWebViewLayoutHeight();
	}

	/**
	 * 设置WebView弹框高度
	 */
	private void setWebViewLayoutHeight() {
		// The panel is a fraction of the window height, pinned to the bottom: 0.6 in landscape,
		// 0.7 otherwise. For example, a 2000 px tall portrait window gives (int)(2000*0.7) = 1400
		// px.
		int dm_height=DensityUtil.getWindowsHeight(mActivity);
		RelativeLayout.LayoutParams webViewlayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(DensityUtil.isLandscapeScreenChange(mActivity)){
			webViewlayoutParams.height = (int) (dm_height*0.6);
		}else{
			webViewlayoutParams.height = (int) (dm_height*0.7);
		}
		webViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl_bot_faq_web.setLayoutParams(webViewlayoutParams);
	}

	private void initSetWebView(){
		ab_bot_faq_web_main.setWebChromeClient(new MyWebChromeClient());
		ab_bot_faq_web_main.setDownloadListener(new MyWebDownLoader(mActivity));
		ab_bot_faq_web_main.requestFocus();
		ab_bot_faq_web_main.setBackgroundColor(Color.WHITE);
		// The bar starts hidden; MyWebChromeClient shows it again while a page loads.
		if (ab_bot_faq_progressbar.getVisibility() != View.GONE) {
			ab_bot_faq_progressbar.setVisibility(View.GONE);
		}

		// Every navigation is passed to ABMqttUtil.setUrlFormData and then loaded in this same
		// WebView. Returning true tells the WebView that the app handled the link, so it is not
		// handed to another app.
		ab_bot_faq_web_main.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ABMqttUtil.setUrlFormData(url);
				ab_bot_faq_web_main.loadUrl(url);
				return true;
			}
		});

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSetWebViewSettings(){
		final WebSettings webSetting = ab_bot_faq_web_main.getSettings();
		// Mixed-content mode exists only from API 21 (LOLLIPOP), hence the guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// LOAD_NO_CACHE makes the WebView load pages from the network rather than from its HTTP
		// cache.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setGeolocationEnabled(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setSupportZoom(true);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		// The suffix is appended directly to the default user-agent string, with no separator
		// added.
		String ua = webSetting.getUserAgentString();
		ua = ua + "Rong/2.0";
		webSetting.setUserAgentString(ua);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setBlockNetworkImage(false);
		// 开启缓存机制
		webSetting.setAppCacheEnabled(true); // 开启H5(APPCache)缓存功能
		String cacheDirPath = mActivity.getDir("cache", Activity.MODE_PRIVATE).getPath();
		webSetting.setAppCachePath(cacheDirPath); // 设置缓存路径
		// File access is disabled, including for pages loaded from file: URLs.
		webSetting.setAllowFileAccess(false);
		webSetting.setAllowFileAccessFromFileURLs(false);
		webSetting.setAllowUniversalAccessFromFileURLs(false);
		webSetting.setDomStorageEnabled(true);
		// 开启Application Cache功能
		webSetting.setAppCacheMaxSize(8 * 1024 * 1024); // 设置缓存空间大小
		// 设置缓存位置
		webSetting.setAppCachePath(mActivity.getCacheDir().getAbsolutePath());
		webSetting.setAppCacheEnabled(true);
		webSetting.setDatabaseEnabled(true);//开启数据库缓存
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		// The database path is set only below API 19, built from the app's package name.
		if(Build.VERSION.SDK_INT < 19){
			webSetting.setDatabasePath("/data/data/" + mActivity.getPackageName() + "/databases/");
		}
	}

	/**
	 * The branches are checked in order: no url but args present means args is raw HTML to render;
	 * otherwise a faqId loads a stored FAQ, with args as the source tag; url and args together go
	 * to displayWebViewDirect with reqType; anything else loads url with type 0. For example, url
	 * "" and args "<p>hi</p>" takes the first branch.
	 */
	private void initShowMainView(){
		if (CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
			// Every literal "height:500px" in the markup becomes "height:0" before loading; the
			// base URL is null.
			ab_bot_faq_web_main.loadDataWithBaseURL(null, args.replace("height:500px","height:0"), "text/html", "utf-8", null);

		} else if (!CommonUtils.isEmpty(faqId)){
			if (!CommonUtils.isEmpty(args)) {
				disponseFaqView(faqId, args);
			}else {
				disponseFaqView(faqId, "");
			}
		}else if (!CommonUtils.isEmpty(url) && !CommonUtils.isEmpty(args)) {
			displayWebViewDirect(url, args, reqType);
		} else {
			displayWebViewDirect(url, "", 0);
		}
	}

	/**
	 *从数据库获取对应FAQ返回给H5显示
	 */
	private void disponseFaqView(String faqId,String reqType) {
		// The String parameter holds the args value, not the numeric static reqType it shadows.
		// Only the exact text "FromOP" reads from elvaYYDbData; anything else, including "", reads
		// from elvaDbData.
		Faq content;
		if(reqType.equals("FromOP")){
			content = elvaYYDbData.getFaq(faqId);
		}else {
			content = elvaDbData.getFaq(faqId);
		}
		showFaq(content);
	}

	private void showFaq(Faq content) {
		// When the FAQ is missing or its body is empty, the page is loaded from url if one was
		// given, otherwise from the address NetMQTT builds from faqId.
		if (content != null && !TextUtils.isEmpty(content.getBody())) {
			//有FAQ的内容
			ab_bot_faq_web_main.loadDataWithBaseURL(null, content.getBody().replace("height:500px","height:0"), "text/html", "utf-8", null);
		} else {
			//没有FAQ的内容
			String faqUrl = !CommonUtils.isEmpty(url) ? url :NetMQTT.getSingleFAQUrl(faqId) ;
			displayWebViewDirect(faqUrl, "", 0);
		}
	}

	private void displayWebViewDirect(final String url, final String args, final int type) {
		// Posted to the UI thread because the WebView and the panel views are touched here. Type 1
		// posts args as the request body with no network check and no panel switch. Any other type
		// shows the error panel when there is no network, and otherwise shows the WebView and
		// issues a GET.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (1 == type) {
					ab_bot_faq_web_main.postUrl(url, args.getBytes());
				} else if (!ABMqttUtil.isNetworkAvailable(mActivity)) {
					setShowErrView();
				} else {
					setShowWebview();
					ab_bot_faq_web_main.loadUrl(url);
				}
			}
		});
	}

	private void sendNetRetryReq() {
		// Without a network only a toast is shown, and the error panel stays. With one, the
		// WebView panel is restored and the same content is chosen again from the stored statics.
		boolean isNetConnected = ABMqttUtil.isNetworkAvailable(mActivity);
		if (!isNetConnected) {
			Toast.makeText(mActivity, mActivity.getString(ResUtils.getId(mActivity, "string", "ab_net_desc")), Toast.LENGTH_SHORT).show();
		} else {
			setShowWebview();
			initShowMainView();
		}
	}

	private void setShowErrView() {
		// These two panels are shown one at a time: showing the error panel hides the WebView
		// container, and setShowWebview reverses that.
		ll_bot_faq_web_net_err.setVisibility(View.VISIBLE);
		rl_bot_faq_webview.setVisibility(View.GONE);
	}

	private void setShowWebview() {
		ll_bot_faq_web_net_err.setVisibility(View.GONE);
		rl_bot_faq_webview.setVisibility(View.VISIBLE);
	}

	/**
	 * 内容全屏显示
	 * @param view
	 * @param callback
	 */
	private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// The page's fullscreen view is wrapped in a black, touch-absorbing holder that is added
		// to the activity's decor view at full size. The view and the callback are kept so
		// hideCustomView can undo this.
		FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
		fullscreenContainer = new FullscreenHolder(mActivity);
		fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
		decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
		customView = view;
		customViewCallback = callback;
	}

	/**
	 * 隐藏自定义全屏View
	 */
	private void hideCustomView() {
		// Returns at once if no fullscreen view is up, so a repeated hide does nothing. The
		// callback is told only after the holder has been removed.
		if (customView == null) {
			return;
		}
		FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
		decor.removeView(fullscreenContainer);
		fullscreenContainer = null;
		customView = null;
		customViewCallback.onCustomViewHidden();
		ab_bot_faq_web_main.setVisibility(View.VISIBLE);
	}

	/**
	 * 刘海屏全面屏的适配
	 */
	private void notchAdapter() {
		// The brand is compared to exact, case-sensitive strings. The first match picks the type
		// and its own notch check, and only devices on Android P or later fall back to the generic
		// check. The margins for the current rotation are then applied to rl_bot_faq_web_layout.
		String brand = ABNotchPhoneUtils.getDeviceBrand();

        if ("vivo".equals(brand)) {
			type =1;
			isNotch = ABNotchPhoneUtils.HasNotchVivo(mActivity);
		} else if ("HUAWEI".equals(brand)||"HONOR".equals(brand)) {
			type =2;
			isNotch = ABNotchPhoneUtils.hasNotchAtHuawei(mActivity);
		} else if ("OPPO".equals(brand)) {
			type =3;
			isNotch = ABNotchPhoneUtils.HasNotchOPPO(mActivity);
		} else if ("Xiaomi".equals(brand)) {
			type =4;
			isNotch = ABNotchPhoneUtils.HasNotchXiaoMi(mActivity);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			type =0;
			isNotch = ABNotchPhoneUtils.hasNotchOther(mActivity);
		}

        onConfigurationChanged(mActivity,isNotch,type,rl_bot_faq_web_layout);

    }

	/**
	 * 显示整个帮助文档视图
	 */
	private void showBotFaqDetailPopWindow() {
		// The popup takes the full size of the default display and shows the inflated layout. It
		// is placed bottom-left, with a y offset equal to the negated top of the anchor, so an
		// anchor at screen y 300 gives an offset of -300.
		popupWindow = new PopupWindow(contentView,
				mActivity.getWindowManager().getDefaultDisplay().getWidth(),
				mActivity.getWindowManager().getDefaultDisplay().getHeight());

		//加了这句代码，点击外部才会dismiss
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		//设置可以允许弹框之外触发事件
		popupWindow.setOutsideTouchable(true);
		//设置弹框获取焦点
		popupWindow.setFocusable(true);
		//设置弹框内容
		popupWindow.setContentView(ab_bot_faq_webview);
		int[] location = new int[2];
		contentView.getLocationOnScreen(location);
		//设置弹框在左下角
		popupWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.LEFT,0, -location[1]);
        // Dismissing the popup from outside or by Back runs clearData here, so the WebView is
        // destroyed after every close.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            //popupWindow销毁的监听
            @Override
            public void onDismiss() {
                if(popupWindow!=null){
                    popupWindow.dismiss();
                    clearData();
                }
            }
        });

		// dismiss() also fires the listener above, which runs clearData first; this second call
		// finds the WebView already null and only repeats the database deletes.
		ll_bot_faq_web_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popupWindow!=null){
					popupWindow.dismiss();
					clearData();
				}
			}
		});

	}

	/**
	 * 关闭页面清除所有缓存
	 */
	private void clearData() {
		// The two WebView database files are deleted, and any failure is only printed. The WebView
		// is then emptied, destroyed and dropped, and the singleton is reset inside the same
		// branch, so a later showURL starts from getInstance with a new object.
		try {
			mActivity.deleteDatabase("webview.db");
			mActivity.deleteDatabase("webviewCache.db");
		}catch (Exception e){
			e.printStackTrace();
		}

		if (ab_bot_faq_web_main != null) {
			ab_bot_faq_web_main.clearSslPreferences();
			ab_bot_faq_web_main.clearDisappearingChildren();
			ab_bot_faq_web_main.clearAnimation();
			ab_bot_faq_web_main.clearView();
			ab_bot_faq_web_main.clearHistory();
			ab_bot_faq_web_main.clearCache(true);
			ab_bot_faq_web_main.clearFormData();
			ab_bot_faq_web_main.removeAllViews();
			ab_bot_faq_web_main.freeMemory();
			ab_bot_faq_web_main.loadDataWithBaseURL(null, "", "text/html",
					"utf-8", null);
			ab_bot_faq_web_main.destroy();
			ab_bot_faq_web_main = null;
			instance = null;
		}
	}

	/**
	 *屏幕横竖屏切换的处理
	 */
	public void onConfigurationChanged() {
		if(popupWindow!=null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			if(contentView!=null) {
				init();
				onConfigurationChanged(mActivity,isNotch,type,rl_bot_faq_web_layout);
			}
		}
	}

    /**
     * Rotation 0 resets the margins through topChange; 90 and 270 apply side margins through
     * leftAndRightChange; 180 leaves the layout unchanged.
     */
    private static void onConfigurationChanged(Activity activity, Boolean isNotch ,int type,ViewGroup layout) {

        //竖屏
        if (getDisplayRotation(activity) == 0){
           topChange(isNotch,type,layout);
        }else if (getDisplayRotation(activity) == 90){
            //横屏 左边是刘海
            leftAndRightChange(activity,isNotch,type,layout);
        } else if(getDisplayRotation(activity) == 270){
            //横屏 右边是刘海
			leftAndRightChange(activity,isNotch,type,layout);
        }
    }

	/**
	 * 刘海屏竖屏左右缩进的处理
	 */
    private static void topChange(Boolean isNotch ,int type,ViewGroup layout) {
        // Without a notch nothing is changed. With one, every type clears the top, left and right
        // margins and leaves the bottom margin as it was. The layout's params must be
        // LinearLayout.LayoutParams, or the cast throws.
        if(isNotch){
            //有刘海
            switch (type){
                case 0:
                    LinearLayout.LayoutParams leftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    leftTopParams.topMargin = 0;
                    leftTopParams.leftMargin = 0;
                    leftTopParams.rightMargin = 0;
                    layout.setLayoutParams(leftTopParams);

                    break;
                case 1:
                    LinearLayout.LayoutParams VivoleftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    VivoleftTopParams.topMargin = 0;
                    VivoleftTopParams.leftMargin = 0;
                    VivoleftTopParams.rightMargin = 0;
                    layout.setLayoutParams(VivoleftTopParams);
                    break;

                case 2:
                    LinearLayout.LayoutParams HuaWeileftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    HuaWeileftTopParams.topMargin = 0;
                    HuaWeileftTopParams.leftMargin = 0;
                    HuaWeileftTopParams.rightMargin = 0;
                    layout.setLayoutParams(HuaWeileftTopParams);
                    break;

                case 3:
                    LinearLayout.LayoutParams OPPOleftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    OPPOleftTopParams.topMargin = 0;
                    OPPOleftTopParams.leftMargin = 0;
                    OPPOleftTopParams.rightMargin = 0;
                    layout.setLayoutParams(OPPOleftTopParams);
                    break;

                case 4:
                    LinearLayout.LayoutParams MIleftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    MIleftTopParams.topMargin = 0;
                    MIleftTopParams.leftMargin = 0;
                    MIleftTopParams.rightMargin = 0;
                    layout.setLayoutParams(MIleftTopParams);
                    break;

                default:
                    break;
            }
        }
    }

	/**
	 *刘海屏横屏左右缩进的处理
	 */
    private static void leftAndRightChange(Activity activity, Boolean isNotch ,int type , ViewGroup layout) {
        // The same margin goes on both sides, whichever side the notch is on, and the top and
        // bottom margins are zeroed. Types 0 and 2 use element [1] of the notch-size array; type 1
        // uses 32 dp on the left and 120 px on the right; type 3 uses 80 px on each side; type 4
        // uses the status-bar height, so a 60 px bar gives 60 px on each side.
        if(isNotch){

            switch (type){
                case 0:
                    //取到刘海尺寸
                    int[] notchSizeAtOther = ABNotchPhoneUtils.getNotchSizeAtOther(activity);
                    LinearLayout.LayoutParams leftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    leftTopParams.leftMargin = notchSizeAtOther[1];
                    leftTopParams.rightMargin = notchSizeAtOther[1];
                    leftTopParams.topMargin = 0;
                    leftTopParams.bottomMargin = 0;
                    layout.setLayoutParams(leftTopParams);
                    break;
                case 1:
                    LinearLayout.LayoutParams VivoleftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    VivoleftTopParams.leftMargin = DensityUtil.dp2px(activity,32.0F);
                    VivoleftTopParams.rightMargin = 120;
                    VivoleftTopParams.topMargin = 0;
                    VivoleftTopParams.bottomMargin = 0;
                    layout.setLayoutParams(VivoleftTopParams);
                    break;
                case 2:
                    int[] notchSizeAtHuaWei = ABNotchPhoneUtils.getNotchSizeAtHuawei(activity);
                    LinearLayout.LayoutParams HuaWeileftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    HuaWeileftTopParams.leftMargin = notchSizeAtHuaWei[1];
                    HuaWeileftTopParams.rightMargin = notchSizeAtHuaWei[1];
                    HuaWeileftTopParams.topMargin = 0;
                    HuaWeileftTopParams.bottomMargin = 0;
                    layout.setLayoutParams(HuaWeileftTopParams);
                    break;
                case 3:
                    LinearLayout.LayoutParams leftTopParamsOPPO = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    leftTopParamsOPPO.leftMargin = 80;
                    leftTopParamsOPPO.rightMargin = 80;
                    leftTopParamsOPPO.topMargin = 0;
                    leftTopParamsOPPO.bottomMargin = 0;
                    layout.setLayoutParams(leftTopParamsOPPO);
                    break;
                case 4:
                    //取到状态栏高度
                    int statusBarHeight = ABNotchPhoneUtils.getStatusBarHeight(activity);
                    LinearLayout.LayoutParams MIleftTopParams = (LinearLayout.LayoutParams)layout.getLayoutParams();
                    MIleftTopParams.leftMargin = statusBarHeight;
                    MIleftTopParams.rightMargin = statusBarHeight;
                    MIleftTopParams.topMargin = 0;
                    MIleftTopParams.bottomMargin = 0;
                    layout.setLayoutParams(MIleftTopParams);
                    break;

                default:
                    break;
            }
        }

    }

    private static int getDisplayRotation(Activity activity) {
        // A null activity, or an unrecognised rotation, gives 0, which the caller treats as the
        // portrait case.
        if (activity == null) return 0;
        switch ((activity.getWindowManager().getDefaultDisplay().getRotation())) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

	/**
	 * 继承WebChromeClient用来监听进度
	 */
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onHideCustomView() {
			hideCustomView();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			showCustomView(view, callback);
		}

		/**
		 * 进度达到60后隐藏进度条，否则显示进度条
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The visibility checks avoid calling setVisibility when the bar is already in the
			// wanted state. For example, progress 45 shows the bar and 60 hides it.
			if (60 <= newProgress) {
				if (View.GONE != ab_bot_faq_progressbar.getVisibility()) {
					ab_bot_faq_progressbar.setVisibility(View.GONE);
				}
			} else {
				if (ab_bot_faq_progressbar.getVisibility() != View.VISIBLE) {
					ab_bot_faq_progressbar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Black backdrop for fullscreen web content. onTouchEvent returns true, so every touch that
	 * reaches the holder is consumed there and goes no further.
	 */
	static class FullscreenHolder extends FrameLayout {

		public FullscreenHolder(Context ctx) {
			super(ctx);
			setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}
}
