/*
 * The main screen hosts four tab fragments under a bottom navigation bar and routes a search
 * keyword into the index fragment. onCreate takes the keyword from the launch extras or from
 * shared plain text, builds the views and the bar, and shows the index fragment. It then may
 * register the device on a worker thread and schedules a notice-count fetch that fills the home
 * tab's badge. onResume checks the clipboard after 500 ms and relaunches this activity with its
 * text when it looks like a link or code, then restores the badge from the saved count. Tab
 * selection hides every fragment before showing one, and reselecting a tab rebuilds its fragment
 * at most once per 1500 ms.
 */
package cn.velvofen.fanxianyi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.velvofen.common.HttpUnit;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.config;
import cn.velvofen.common.function;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.TextBadgeItem;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tab events from the bar and the showBottomBar callback from IndexFragment.
 */
public class MainActivity extends AppCompatActivity  implements BottomNavigationBar.OnTabSelectedListener ,IndexFragment.CallBackValue{

	private BottomNavigationBar bottom_navigation_bar_container;
	private LinearLayout bottom_nav_content;
	/**
	 * The fragment fields stay null until found by tag in onCreate or created on first selection,
	 * and the methods below null-check them before use.
	 */
	private IndexFragment indexFrag;
	private ShoppingFragment shoppingFrag;
	private MallFragment mallFrag;
	private HomeFragment homeFrag;

	/**
	 * A copy-on-write list lets one thread iterate while another adds entries without a
	 * ConcurrentModificationException.
	 */
	public static List<String> logList = new CopyOnWriteArrayList<String>();

	private BottomNavigationItem indexItem;
	private BottomNavigationItem shoppingItem;
	private BottomNavigationItem mallItem;
	private BottomNavigationItem homeItem;
	/**
	 * Attached to the home tab only, and shown or hidden by setBadgeNum.
	 */
	private TextBadgeItem badgeItem;

	/**
	 * While false, every onResume schedules a clipboard check.
	 */
	private boolean isActive = false;

	private Runnable runnable;
	private Handler handler;
	private int runCount = 0;
	/**
	 * Static, so other classes read the keyword set here, and it is reset on each onCreate.
	 */
	public static String SearchKeyWord;
	/**
	 * Set to "yes" by showBottomBar.
	 */
	public static String IsCloseSearchBox;

	private WebView webview;
	private WebSettings webSettings;
	private WebView mWebView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//首次创建时按标签查找已有的Fragment
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			this.indexFrag = (IndexFragment) fm.findFragmentByTag("indexFrag");
			this.shoppingFrag = (ShoppingFragment) fm.findFragmentByTag("shoppingFrag");
			this.homeFrag = (HomeFragment) fm.findFragmentByTag("homeFragment");
			this.mallFrag = (MallFragment) fm.findFragmentByTag("mallFrag");
		}
		//获取启动时传入的搜索关键字
		Bundle bundle = getIntent().getExtras();
		// Reset first so a value left by an earlier instance is not reused when this launch
		// carries no keyword.
		SearchKeyWord = "";
		if(bundle!=null) {
			// Bundle.getString returns null when the key is absent, so SearchKeyWord can be null
			// here.
			SearchKeyWord = bundle.getString("SearchKeyWord");
		}

		//获取通过第三方应用分享文本
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Checked after the extras, so shared text replaces any keyword from the bundle.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				// Handle text being sent
				SearchKeyWord = intent.getStringExtra(Intent.EXTRA_TEXT);
				System.out.println("Data:"+SearchKeyWord);
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		initBottomNavBar();
		// initView must run first because initBottomNavBar uses the bar field, and setDefaultFrag
		// must follow the keyword reads because it copies SearchKeyWord into the fragment
		// arguments.
		setDefaultFrag();

		Window window = getWindow();
		//设置状态栏颜色
		window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

		DemoApplication.setMainActivity(this);

		Sharedpreferences pr = new Sharedpreferences(MainActivity.this);
		String token = pr.getData("token");
		String deviceImei = pr.getData("deviceIMEI");

		// Registration is attempted only when both a token and a device id are stored, and it is
		// skipped once isBandDevice is "yes".
		if(!TextUtils.isEmpty(deviceImei)&&!TextUtils.isEmpty(token)){
			//先判断是否绑定
			if(!pr.getData("isBandDevice").equals("yes")){
				//获取手机信息
				String model= android.os.Build.MODEL;  //型号
				String brand= android.os.Build.BRAND; //品牌

				// Model and brand are URI-encoded since they may contain spaces, while token and
				// device id go into the query as stored.
				final String url = config.app_api + "?action=bind_device&token="+token+"&deviceToken="+deviceImei+"&platform=2&model="+Uri.encode(model)+"&brand="+Uri.encode(brand);
				// The request runs on a thread of its own, so that a slow server doesn't hold the screen.
				new Thread(new Runnable() {
					public void run() {
						String str = HttpUnit.HttpGet(url);
						System.out.println(str);
						JSONObject json = null;
						try {
							// When the reply is not JSON, the exception is caught and the flag
							// stays unset, so the next launch sends the request again.
							json = new JSONObject(str);
							if(json.getString("status").equals("success")){
								pr.saveData("isBandDevice","yes");
								System.out.println("isBandDevice:yes");
							}
						} catch (JSONException e) {
							System.out.println("error");
							e.printStackTrace();
						}
					}
				}).start();
			}else {
				System.out.println("已绑定推送！");
			}
		}

		//延迟刷新通知数量
		Handler delayHandler = new Handler();
		// The count is fetched 3 seconds after creation, on a thread of its own. The response must
		// be decimal integer text, or parseInt throws NumberFormatException.
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						//更新通知数量
						Sharedpreferences pr = new Sharedpreferences(MainActivity.this);
						String token = pr.getData("token");
						final String noticeNum = function.get_notice_num(token);
						System.out.println("新通知~："+noticeNum);
						// For example, "3" gives 3 and an empty string throws.
						final int num = Integer.parseInt(noticeNum);
						// The badge is a view, so it is updated on the UI thread rather than on
						// this worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								setBadgeNum(num);
							}
						});
						// Saved so that onResume can show the count without another request.
						pr.saveData("notice_num",noticeNum);
					}
				}).start();
			}
		}, 3000);

	}

	/**
	 * 读取剪切板内容，匹配到链接或口令时带上搜索关键字重新打开主界面
	 */
	private void copydata(Context context){
		// Stays empty when there is no clipboard service, no clip, no item or no text, and then
		// nothing else happens.
		String copyTxt = ""; //粘贴板数据
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cmb != null) {
			ClipData  copyContent   = cmb.getPrimaryClip();
			if(null != copyContent) {
				if(copyContent.getItemCount() > 0) {
					ClipData.Item  item  = copyContent.getItemAt(0);
					if(null != item) {
						CharSequence str = item.coerceToText(context);
						if(null != str) {
							copyTxt = str.toString();
						}
					}
				}
			}
		}
		System.out.println("粘贴板："+copyTxt);
		if(!copyTxt.equals("")) {
			//判断。匹配密码、URL
			Sharedpreferences s = new Sharedpreferences(this);
			// Text equal to the value stored under copyTxt is ignored.
			if(!s.getData("copyTxt").equals(copyTxt)){
				System.out.println("进入匹配流程");
				//清除空白字符
				String filter = "\\s*|\t|\r|\n";
				if (copyTxt != null) {
					Pattern p = Pattern.compile(filter);
					Matcher m = p.matcher(copyTxt);
					copyTxt = m.replaceAll("");
				}
				// Pattern.matches needs the whole string to match, so the surrounding .* turns it
				// into a contains test, and removing newlines first stops . from failing on them.
				boolean is_http = Pattern.matches(".*http:.*", copyTxt);
				boolean is_https = Pattern.matches(".*https:.*", copyTxt);

				int is_need_spec = 0; //为0不需要
				//匹配11位字母数字组成的口令
				String is_spec = "";
				// This needs exactly 11 letters or digits with a non-alphanumeric character on
				// each side. "(Ab3dE5gH9jK)" matches with group 0 including both brackets, while a
				// run at the very start, or one of 12 characters, does not match.
				String patternStr = "[^a-zA-Z0-9]{1,1}([A-Za-z0-9]{11,11})[^a-zA-Z0-9]{1,1}";
				Pattern pattern = Pattern.compile(patternStr);
				Matcher matcher = pattern.matcher(copyTxt);
				if (matcher.find()) {
					is_spec = matcher.group(0);
					System.out.println("Found value: " + is_spec);
					is_need_spec = 1;
				} else {
					System.out.println("NO MATCH");
				}

				if (is_http || is_https || is_need_spec == 1) {

					ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); //剪切板
					// The replacement text has no "http" and no 11-character run, so the next
					// check does not relaunch on it.
					clip.setPrimaryClip(ClipData.newPlainText("Label","fxy"));   //覆盖剪切板内容

					if(!copyTxt.equals("")) {
						//带上关键字重新打开主界面
						Intent intent = new Intent(this, MainActivity.class);//跳去的目标页面
						Bundle bundle = new Bundle();
						bundle.putString("SearchKeyWord", copyTxt);

						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		if(!isActive){
			// The 500 ms delay lets the window come forward before the clipboard is read.
			Handler delayHandler_copy = new Handler();
			delayHandler_copy.postDelayed(new Runnable() {
				@Override
				public void run() {
					copydata(MainActivity.this);
				}
			}, 500);
		}

		//刷新通知数量
		Sharedpreferences s = new Sharedpreferences(this);
		String ntcNum = s.getData("notice_num");
		System.out.println("刷新通知："+ntcNum);
		// An empty stored count is read as 0, which hides the badge.
		setBadgeNum(Integer.parseInt(TextUtils.isEmpty(ntcNum)==true?"0":ntcNum));
		super.onResume();
	}

	//处理子UI中的回调
	@Override
	public void showBottomBar() {
		System.out.println("回调成功");
		IsCloseSearchBox = "yes";
	}

	public void refreshLogInfo(){

	}

	private void initView() {
		bottom_nav_content = findViewById(R.id.bottom_nav_content);
		bottom_navigation_bar_container = findViewById(R.id.bottom_navigation_bar_container);
	}

	private void initBottomNavBar() {

		// Fixed mode keeps all four labels visible with a static background.
		bottom_navigation_bar_container.setMode(BottomNavigationBar.MODE_FIXED);
		bottom_navigation_bar_container.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
		bottom_navigation_bar_container.setBarBackgroundColor(R.color.white);
		bottom_navigation_bar_container.setInActiveColor(R.color.nav_gray);
		bottom_navigation_bar_container.setActiveColor(R.color.cur_nav_gray);
		final Sharedpreferences pr = new Sharedpreferences(this);

		// Traditional-script labels are used only when lang is exactly "zh_hk".
		if(pr.getData("lang").equals("zh_hk")){
			indexItem = new BottomNavigationItem(R.drawable.index, "首頁");
			mallItem = new BottomNavigationItem(R.drawable.mall, "商城");
			shoppingItem = new BottomNavigationItem(R.drawable.shopping, "好貨");
			homeItem = new BottomNavigationItem(R.drawable.home, "我的");
		}else{
			indexItem = new BottomNavigationItem(R.drawable.index, "首页");
			mallItem = new BottomNavigationItem(R.drawable.mall, "商城");
			shoppingItem = new BottomNavigationItem(R.drawable.shopping, "好货");
			homeItem = new BottomNavigationItem(R.drawable.home, "我的");
		}
		//添加消息数量角标
		badgeItem = new TextBadgeItem()
				.setBackgroundColor("#FF7B55")
				.setText("0")
				.setHideOnSelect(false);

		homeItem.setBadgeItem(badgeItem);
		badgeItem.hide();

		// The adding order fixes the positions 0 to 3 that onTabSelected and onTabReselected
		// switch on.
		bottom_navigation_bar_container.addItem(indexItem).addItem(mallItem).addItem(shoppingItem).addItem(homeItem);
		bottom_navigation_bar_container.initialise();
		bottom_navigation_bar_container.setTabSelectedListener(this);
		bottom_navigation_bar_container.setAutoHideEnabled(false);
		// Sizes are in dp and are converted inside setBottomNavigationItem.
		int bottomGap = 8;
		int iconSize = 24;
		int textSize = 13;
		setBottomNavigationItem(bottom_navigation_bar_container,bottomGap,iconSize,textSize);

	}

	private void setBadgeNum(int num){
		String num_str = String.valueOf(num);
		badgeItem.setText(num_str);
		if(num==0){
			badgeItem.hide();
		}else{
			badgeItem.show();
		}
	}

	// 通过反射调整底部导航每个标签的尺寸、间距和文字大小
	private void setBottomNavigationItem(BottomNavigationBar bottomNavigationBar,int bottomGap,int iconSize,int textSize) {
		try {
			Field fieldsParent[] = bottomNavigationBar.getClass().getDeclaredFields();
			for (int i = 0; i < fieldsParent.length; i++) {
				Field field = fieldsParent[i];
				field.setAccessible(true);
				if (field.getName().equals("mTabContainer")) {
					LinearLayout container = (LinearLayout) field.get(bottomNavigationBar);
					for (int j = 0; j < container.getChildCount(); j++) {
						View tabView = container.getChildAt(j);
						FrameLayout.LayoutParams tabContainerParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT, dip2px(56));
						FrameLayout tabContainer = tabView.findViewById(R.id.fixed_bottom_navigation_container);
						tabContainer.setLayoutParams(tabContainerParams);
						tabContainer.setPadding(dip2px(12), dip2px(0), dip2px(12), dip2px(0));

						TextView labelView = tabView.findViewById(R.id.fixed_bottom_navigation_title);
						labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
						labelView.setIncludeFontPadding(false);
						labelView.setPadding(0, 0, 0, dip2px(20-textSize-bottomGap/2));

						ImageView iconView = tabView.findViewById(R.id.fixed_bottom_navigation_icon);
						FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
								dip2px(iconSize), dip2px(iconSize));
						// The bottom margin of 4 is passed as is, not through dip2px.
						iconLayoutParams.setMargins(0, 0, 0, bottomGap/2);
						iconLayoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
						iconView.setLayoutParams(iconLayoutParams);
					}
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel, for example 56 dp at density 3
	 * gives 168.5, which becomes 168.
	 */
	public int dip2px(float dpValue) {
		final float scale = getApplication().getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void setDefaultFrag() {
		// The keyword goes into the arguments only when this method creates the fragment. A
		// fragment found by tag keeps its own arguments.
		if(indexFrag==null) {
			indexFrag = new IndexFragment();
			//封装Bundle对象
			Bundle bundle = new Bundle();
			//传递参数
			bundle.putString("SearchKeyWord", SearchKeyWord);
			//将Bundle对象赋给Fragment
			indexFrag.setArguments(bundle);
		}
		addFrag(indexFrag);
		getSupportFragmentManager().beginTransaction().show(indexFrag).commitAllowingStateLoss();
	}

	/**
	 * Adds the fragment only if it is not yet attached, and commits even an empty transaction.
	 */
	private void addFrag(Fragment frag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (frag != null) {
			if (! frag.isAdded()) {
				ft.add(R.id.bottom_nav_content, frag);
			}
		}
		ft.commitAllowingStateLoss();
	}

	/**
	 * Each hide is a separate commit, and null or unattached fragments are passed over.
	 */
	private void hideAllFrag() {
		hideFrag(indexFrag);
		hideFrag(shoppingFrag);
		hideFrag(mallFrag);
		hideFrag(homeFrag);
	}

	private void hideFrag(Fragment frag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (frag != null && frag.isAdded()) {
			ft.hide(frag);
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onTabSelected(int position) {
		hideAllFrag();
		switch (position) {
			case 0:
				if(indexFrag==null)
					indexFrag = new IndexFragment();

				addFrag(indexFrag);
				getSupportFragmentManager().beginTransaction().show(indexFrag).commitAllowingStateLoss();
				break;
			case 1:
				if(mallFrag==null)
					mallFrag = new MallFragment();

				addFrag(mallFrag);
				getSupportFragmentManager().beginTransaction().show(mallFrag).commitAllowingStateLoss();
				break;
			case 2:
				if(shoppingFrag==null)
					shoppingFrag = new ShoppingFragment();

				addFrag(shoppingFrag);
				getSupportFragmentManager().beginTransaction().show(shoppingFrag).commitAllowingStateLoss();
				break;
			case 3:
				if(homeFrag==null)
					homeFrag = new HomeFragment();

				addFrag(homeFrag);
				getSupportFragmentManager().beginTransaction().show(homeFrag).commitAllowingStateLoss();
				break;
			default:
				break;
		}
	}

	@Override
	public void onTabUnselected(int position) {

	}

	/**
	 * Times of the last rebuild per tab in milliseconds, and 0 lets the first reselect through.
	 */
	public	long tab0 = 0;
	public	long tab1 = 0;
	public	long tab2 = 0;
	public	long tab3 = 0;
	@Override
	public void onTabReselected(int position) {
		long now;
		long elapsed;
		now = System.currentTimeMillis();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (position) {
			case 0:
				//刷新当前
				//防重复点击
				elapsed = now - tab0;
				if (elapsed < 1500) {
					return;
				}
				tab0 = now;

				if (indexFrag != null && indexFrag.isAdded()) {
					ft.remove(indexFrag);
				}
				// The removal is committed before the new instance is added, so the old and new
				// fragments never share the container.
				ft.commitAllowingStateLoss();
				// Unlike setDefaultFrag, the rebuilt index fragment gets no keyword arguments.
				indexFrag = new IndexFragment();
				addFrag(indexFrag);
				getSupportFragmentManager().beginTransaction().show(indexFrag).commitAllowingStateLoss();
				break;
			case 1:
				//刷新当前
				elapsed = now - tab1;
				if (elapsed < 1500) {
					return;
				}
				tab1 = now;

				if (mallFrag != null && mallFrag.isAdded()) {
					ft.remove(mallFrag);
				}
				ft.commitAllowingStateLoss();
				mallFrag = new MallFragment();
				addFrag(mallFrag);
				getSupportFragmentManager().beginTransaction().show(mallFrag).commitAllowingStateLoss();
				break;
			case 2:
				//刷新当前
				elapsed = now - tab2;
				if (elapsed < 1500) {
					return;
				}
				tab2 = now;

				if (shoppingFrag != null && shoppingFrag.isAdded()) {
					ft.remove(shoppingFrag);
				}
				ft.commitAllowingStateLoss();
				shoppingFrag = new ShoppingFragment();
				addFrag(shoppingFrag);
				getSupportFragmentManager().beginTransaction().show(shoppingFrag).commitAllowingStateLoss();
				break;
			case 3:
				elapsed = now - tab3;
				if (elapsed < 1500) {
					return;
				}
				tab3 = now;
				//刷新当前
				if (homeFrag != null && homeFrag.isAdded()) {
					ft.remove(homeFrag);
				}
				ft.commitAllowingStateLoss();
				homeFrag = new HomeFragment();
				addFrag(homeFrag);
				getSupportFragmentManager().beginTransaction().show(homeFrag).commitAllowingStateLoss();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按下的如果是BACK，则退到后台
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back sends the whole task to the background instead of finishing the activity, so
			// the tabs keep their state.
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//不调用父类，不保存任何状态
	}


}
