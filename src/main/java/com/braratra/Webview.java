/*
 * A full-screen activity that hosts a WebView showing either a plain URL or pages served from a
 * zip archive that may be password protected. onCreate reads the extras set by ShowWebview, opens
 * the archive through initializeZip when zip options are given, builds the optional title bar, and
 * then setWebviewProperties loads the URL. While a zip is open, Callback.shouldInterceptRequest
 * answers each request from the archive and falls back to files under aeLibPath; EpubMediaManager
 * is given this activity as its ZipManager. Closing by back or by a page address containing
 * "?code=" tears down the WebView and reports to the receiver.
 */
package com.braratra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.fre.FREContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class Webview extends Activity implements ZipManager, DialogInterface.OnCancelListener {

	/**
	 * Set by ShowWebview before launch. onCreate dereferences it for every resource id.
	 */
	public static FREContext CONTEXT;
	/**
	 * Result codes sent through receiver; ShowWebview maps 1 to "unloaded" and 2 to
	 * "locationChanged".
	 */
	static int UNLOADED = 1;
	static int INTERCEPTURL = 2;
	/**
	 * Base of zip-served addresses. initializeEpubMediaManager overwrites it with the media
	 * manager's local host path plus "/", and because it is static that value carries over to
	 * later instances.
	 */
	private static String URL_PREFIX = "http://127.0.0.1/";

	private ResultReceiver receiver = null;
	private WebView webview = null;
	private String url = "";
	private String appDirectoryPath = "";
	private String toolbarImg = "";
	private String backBtnImg = "";
	private ProgressBar progressBar = null;
	/**
	 * Stops repeated taps on the title-bar back button from running teardown twice.
	 */
	private Boolean backPressed = false;
	private EpubMediaManager epubMediaManager;
	private LinearLayout mainLayout;
	private ImageView backBtn;
	private Boolean readFromZip = false;
	private String launcherFile = "";
	private String aeLibPath = "";
	private ZipFile zip;
	private List headerList;
	/**
	 * True only after initializeZip succeeded; shouldInterceptRequest serves from the archive only
	 * while it is set.
	 */
	private Boolean zipInit = false;
	/**
	 * Text in a request address after which the rest is treated as a path under aeLibPath.
	 */
	private final String AELIB_REF = "aelib";
	private String zipPath = "";
	private JSONObject zipOptions;
	
	@Override
	public void onDestroy() {
		// Stops media playback if the window closes without going through handleBackPress.
		if (epubMediaManager != null)
			epubMediaManager.destroy();
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		this.setContentView(CONTEXT.getResourceId("layout.linearlayoutwebview"));
		Intent intent = getIntent();
		this.url = intent.getExtras().getString("url");
		this.appDirectoryPath = intent.getExtras().getString("appDirectoryPath");
		Boolean showNavigationBar = intent.getExtras().getBoolean("showNavigationBar");
		this.receiver = intent.getParcelableExtra("receiver");
		this.toolbarImg = intent.getExtras().getString("toolbarImg");
		this.backBtnImg = intent.getExtras().getString("backImg");
		String activityTitle = intent.getExtras().getString("activityTitle");
		String zipOptions = intent.getExtras().getString("zipOptions");
		// the options carry the zip password, so only their presence is logged
		Log.d("JSLogs", "ZipOptions: " + (zipOptions == null || zipOptions.equals("") ? "none" : "provided"));
		// An empty string means a plain page; ShowWebview always supplies this extra.
		if(zipOptions.equals("") == false) {
			try {
				// With zip options, the url extra is the archive's path, and initializeZip
				// replaces this.url with URL_PREFIX plus the launcher file path.
				zipPath = this.url;
				zipInit = this.initializeZip(zipOptions);
			} catch (Exception e) {
				Log.d("JSLogs", "ZipInitException: " + e.getMessage());
			}
		}
		LinearLayout subLinearLayout = findViewById(CONTEXT.getResourceId("id.headerid"));
		this.mainLayout = findViewById(CONTEXT.getResourceId("id.layout_child"));
		// With the header hidden, no click listener is attached, and only the hardware back key
		// reaches handleBackPress.
		if (showNavigationBar == false) {
			subLinearLayout.setVisibility(View.GONE);
		} else {
			backBtn = findViewById(CONTEXT.getResourceId("id.back"));
			// Image names are resolved as "drawable." plus the given name through the extension
			// context.
			if (this.backBtnImg.equals("") == false)
				backBtn.setImageResource(CONTEXT.getResourceId("drawable."
						+ this.backBtnImg));
			if (this.toolbarImg.equals("") == false)
				subLinearLayout.setBackgroundResource(CONTEXT
						.getResourceId("drawable." + this.toolbarImg));
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Webview.this.backPressed) {
						Webview.this.backPressed = true;
						Webview.this.handleBackPress();
					}
				}
			});
			TextView titleView = findViewById(CONTEXT
					.getResourceId("id.activityTitle"));
			titleView.setTextColor(Color.WHITE);
			titleView.setTypeface(null, Typeface.BOLD);
			Log.e("JSLogs","SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS TExt  "+activityTitle);
			// Caps the title at 40 characters; a 55-character title shows its first 40, and a
			// 12-character title shows whole.
			titleView.setText(activityTitle.substring( 0,Math.min(40, activityTitle.length())));
			Log.e("JSLogs"," AAAAAAAAFFFTTEERR SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS Substring "+activityTitle);
			
		}
		this.webview = findViewById(CONTEXT.getResourceId("id.webview"));
		this.progressBar = findViewById(CONTEXT.getResourceId("id.progressBar"));
		this.setWebviewProperties();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebviewProperties() {
		try {
			WebSettings webSettings = this.webview.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			// appDirectoryPath is concatenated directly, so it needs a trailing separator to keep
			// the database inside it.
			webSettings.setDatabasePath(this.appDirectoryPath
					+ "app_database/file__0/");
			// The setter is found by reflection and invoked with false on API 16 and above; a
			// lookup failure is printed and loading goes on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
					final Method setAllowUniversalAccessFromFileURLs = webview
							.getSettings().getClass()
							.getMethod("setAllowUniversalAccessFromFileURLs",
									boolean.class);
					if (setAllowUniversalAccessFromFileURLs != null) {
						setAllowUniversalAccessFromFileURLs.invoke(
								webview.getSettings(),
								false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Callback does the zip interception and redirects, CustomClient logs console output
			// and grants storage quota, and the picture listener hides the progress bar.
			this.webview.setWebViewClient(new Callback());
			this.webview.setWebChromeClient(new CustomClient());
			this.webview.setPictureListener(new MyPictureListener());
			this.webview.clearCache(true);
			this.webview.loadUrl(this.url);
						
		} catch (Exception e) {
			Log.e("JSLogs", "error ***  " + e.toString());
		}
	}

	
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onBackPressed() {
		handleBackPress();
	}

	@SuppressWarnings("deprecation")
	private void handleBackPress() {
		// Blanking the page first stops scripts and media before the view is detached and
		// destroyed.
		this.webview.loadUrl("about:blank");
		if (epubMediaManager != null) {
			epubMediaManager.destroy();
		}
		try {
			mainLayout.removeAllViews();
			webview.destroy();
		} catch (Exception e) {
			Log.d("JSLogs", "Destroy error: " + e.getMessage());
		}
		// The listener in ShowWebview turns this into the "unloaded" status event before the
		// activity finishes.
		this.receiver.send(Webview.UNLOADED, null);
		finish();
	}

	/**
	 * Every exception inside is caught and turned into false, leaving this.url as the archive
	 * path; the declared exceptions do not escape from the body.
	 */
	private Boolean initializeZip(String zipOptionsString) throws JSONException, ZipException {
		Boolean zipInitialized = true;
		try {
			Log.d("JSLogs", "zipPath: " + zipPath);
			this.zipOptions = new JSONObject(zipOptionsString);
		
			// All three keys must exist; a missing key throws JSONException and yields false.
			String launcherFilePath = this.zipOptions.getString("launcherFilePath");
			this.aeLibPath = this.zipOptions.getString("aeLibPath");
			String password = this.zipOptions.getString("password");
			
			this.zip = new ZipFile(zipPath);
			// An empty password leaves the archive opened without one.
			if (!password.equals(""))
				this.zip.setPassword(password);
			// Headers are read once here; getFileHeader scans this cached list on every request.
			this.headerList = this.zip.getFileHeaders();
			// Must run before the next line, because it rewrites URL_PREFIX that the launcher
			// address is built on.
			this.initializeEpubMediaManager();
			this.url = URL_PREFIX + launcherFilePath;
		
		} catch (Exception e) {
			zipInitialized = false;
			Log.d("JSLogs", "initializeZipException: " + e.getMessage());
		}
		return zipInitialized;
	}

	private void initializeEpubMediaManager() {
		EpubMediaManager.createInstance();
		this.epubMediaManager = EpubMediaManager.getInstance();
		this.epubMediaManager.setZipManager(this);
		URL_PREFIX = this.epubMediaManager.getLocalHostPath() + "/";
	}

	private WebResourceResponse getExternalResource(String fileURL)
			throws JSONException, FileNotFoundException, IOException {
		// With "…/aelib/js/a.js", relativePath is "/js/a.js" and localPath becomes aeLibPath +
		// "//js/a.js". Without "aelib", indexOf gives -1 and the substring starts at index 4.
		String relativePath = fileURL.substring(fileURL.indexOf(AELIB_REF)
				+ AELIB_REF.length());
		String localPath = this.aeLibPath + "/" + relativePath;
		WebResourceResponse response = null;
		File externalFile = new File(localPath);
		Log.d("JSLogs", "External File : " + localPath);
		// Comparing canonical paths makes any address whose ".." segments resolve outside
		// aeLibPath return null instead of a file.
		String basePath = new File(this.aeLibPath + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!externalFile.getCanonicalPath().startsWith(basePath)) {
			Log.d("JSLogs", "External File outside library folder : " + localPath);
			return null;
		}
		if (externalFile.exists()) {
			Log.d("JSLogs", "External File Exists : " + localPath);
			InputStream inputStream = new FileInputStream(externalFile);
			response = new WebResourceResponse(null, "utf-8", inputStream);
		}
		return response;
	}

	private WebResourceResponse getResourceFromZip(String fileURL)
			throws ZipException, JSONException {
		// After stripping the prefix, with launcherFilePath "OEBPS", "OEBPS/ch1.html" becomes
		// "ch1.html" before the entry lookup.
		String path = fileURL.replace(URL_PREFIX, "");
		String launcherFilePath = this.zipOptions.getString("launcherFilePath");
		
		// entries are looked up relative to the launcher file's folder
		if(path != launcherFilePath) {
			if(path.indexOf(launcherFilePath) == 0) {
				path = path.replace(launcherFilePath + "/", "");
			}
		}
		Log.d("JSLogs", "File URL to be fetched from zip: " + path);
		FileHeader header = this.getFileHeader(path);
		WebResourceResponse response = null;
		String mimeType = null;
		// Only html, xhtml and htm entries get a MIME type; all others are passed with null.
		if (path.endsWith("html") || path.endsWith("xhtml") || path.endsWith("htm")) {
			mimeType = "text/html";
		}
		if (header != null) {
			Log.d("JSLogs", "File : " + header.getFileName());
			Log.d("JSLogs", "Mime : " + mimeType);
			try { 
				// A failure to open the entry stream is logged and null is returned, so the caller
				// falls back to getExternalResource.
				response = new WebResourceResponse(mimeType, "utf-8",
						this.zip.getInputStream(header));
			}catch(Exception e) {				
				Log.d("JSLogs", "Exception > "+e.getMessage());
			}
		} else {
			Log.d("JSLogs", "Header not found");
		}
		return response;
	}

	/**
	 * Reads one entry fully into memory, using an array sized to the entry's uncompressed length
	 * as the read chunk, and returns null on zip or I/O errors.
	 */
	public byte[] getBytesFromZip(String path) {
		FileHeader header = this.getFileHeader(path);
		ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
		try (InputStream inputStream = this.zip.getInputStream(header)) {
			byte[] fileBytes = new byte[(int) header.getUncompressedSize()];
			Log.d("JSLogs", " File Bytes Size: " + fileBytes.length);
			int read = 0;
			while (-1 != (read = inputStream.read(fileBytes))) {
				outbuffer.write(fileBytes, 0, read);
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		byte[] zipBuffer = outbuffer.toByteArray();
		Log.d("JSLogs", " Zip Buffer Size: " + zipBuffer.length);
		return zipBuffer;
	}

	/**
	 * Returns 0 when no entry matches the name.
	 */
	public int getFileLength(String path) {
		int fileLength = 0;
		FileHeader header = this.getFileHeader(path);
		if (header != null) {
			fileLength = (int) header.getUncompressedSize();
		}
		return fileLength;
	}

	/**
	 * A case-insensitive linear scan where the first match wins and null means no match; it relies
	 * on headerList set by initializeZip.
	 */
	private FileHeader getFileHeader(String fileName) {
		FileHeader headerFound = null;
		FileHeader header;
		for (int i = 0; i < this.headerList.size(); i++) {
			header = (FileHeader) this.headerList.get(i);
			if (header.getFileName().equalsIgnoreCase(fileName)) {
				headerFound = header;
				break;
			}
		}
		return headerFound;
	}

	public void onCancel(DialogInterface dialog) {
		finish();
	}

	private class CustomClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Returning true marks the message as handled after it is logged.
			Log.d("console", cm.message() + " -- From line " + cm.lineNumber()
					+ " of " + cm.sourceId());
			return true;
		}

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			Log.d("JSLogs", "Database size exceeded");
			// 100 MiB is 104,857,600 bytes. A smaller estimate is granted in full; a larger one
			// keeps the current quota.
			long MAX_QUOTA = 100 * 1024 * 1024;
			if (estimatedSize < MAX_QUOTA) {
				quotaUpdater.updateQuota(estimatedSize);
			} else {
				quotaUpdater.updateQuota(currentQuota);
			}
		}

	}

	private class MyPictureListener implements WebView.PictureListener {
		public MyPictureListener() {
		}

		public void onNewPicture(WebView view, Picture picture) {
			Webview.this.progressBar.setVisibility(View.GONE);
		}
	}

	private class Callback extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each navigation is loaded again in this same WebView rather than passed to another
			// app.
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// For example, ".../done?code=abc" is sent as code 2 with its address, and then the
			// window closes as if back were pressed.
			if (url.indexOf("?code=") > -1) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				Webview.this.receiver.send(Webview.INTERCEPTURL, bundle);
				Webview.this.handleBackPress();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String mntPrefix = "file:///mnt/";
			int startIndex = Webview.this.url.indexOf(mntPrefix);
			int length = mntPrefix.length();
			if (startIndex > -1) {
				Webview.this.webview.loadUrl("about:blank");
				Webview.this.url = Webview.this.url
						.substring(length, Webview.this.url.length());
				Webview.this.url = "file:///" + Webview.this.url;
				Webview.this.webview.loadUrl(Webview.this.url);
			}	
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			Log.d("JSLogs", url);
			WebResourceResponse response = null;
			try {
				if (zipInit) {
					// Takes the last four characters, so ".mp4" gives "mp4". An address shorter
					// than four characters throws and is caught below.
					String extension = url.substring(url.length() - 4,
							url.length());
					// audio and video are left to the default loading
					if (extension.toLowerCase().endsWith("mp4")
							|| extension.toLowerCase().endsWith("mp3")) {
						response = super.shouldInterceptRequest(view, url);
					} else {
						// The archive is tried first, then the aelib library folder on disk.
						response = getResourceFromZip(url);
						if (response == null) {
							Log.d("JSLogs", "Zip response == null");
							response = getExternalResource(url);
						}
					}
				} else {
					// Without an open archive, every request gets the default loading.
					response = super.shouldInterceptRequest(view, url);
				}
			} catch (Exception e) {
				// On an error the response stays null, so the WebView loads the address normally.
				Log.d("JSLogs", "shouldInterceptRequest error: " + e);
			}
			return response;
		}
	}
}
