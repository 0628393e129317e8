/*
 * Shows a place's offline wiki page from its downloaded map's localized wiki directory in a
 * WebView. Image requests under /images/ and requests for .html pages are intercepted and served
 * from local files whose names are rewritten by StringHelper.getWikiFileName. When a page finishes
 * loading, the fragment looks up the place matching the page's filename. It then asks the page,
 * through a JavaScript bridge, to hand back the inner HTML of its "toc" element. The hosting
 * ViewWikiActivity reads that table of contents through hasToc and getTocHtml after
 * updateOptionsMenu, and can jump to sections with loadAnchor.
 */
package com.elbedor.android.lib.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ViewWikiFragment extends ElbedorFragment {

	/**
	 * Path segment that marks image requests, and also the subdirectory under the localized wiki
	 * directory where the renamed image files are looked up.
	 */
	private static final String WIKI_IMAGE_DIR = "/images/";
	private static final String ARG_PLACE = "ARG_PLACE";
	private static final String ARG_CURRENT_MAP_ID = "ARG_CURRENT_MAP_ID";
	private WebView webView;
	/**
	 * Anchor last appended by loadAnchor, kept so it can be stripped from the URL before a new one
	 * is added; starts empty.
	 */
	private String oldAnchor = "";
	private Place place;
	/**
	 * Inner HTML of the current page's "toc" element as reported by TocProcessor; it is set to
	 * null whenever a new page starts loading.
	 */
	private String tocHtml;
	private String baseUrl = null;
	private int currentMapId;
	
	/**
	 * Stores the map id and place in the arguments bundle, where onCreateView reads them back.
	 */
	public static ViewWikiFragment newInstance(final int currentMapId, final Place poi) {
		ViewWikiFragment frag = new ViewWikiFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_CURRENT_MAP_ID, currentMapId);
		args.putParcelable(ARG_PLACE, poi);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Logger.d("ViewWikiFragment.onCreateView");
		View root = inflater.inflate(R.layout.viewwiki_fragment, container, false);
		
		// Falls back to 0 when the argument is absent.
		currentMapId = getArguments().getInt(ARG_CURRENT_MAP_ID, 0);
		place = (Place) getArguments().getParcelable(ARG_PLACE);
		webView = (WebView)root.findViewById(R.id.fragment_viewwiki_web);
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setJavaScriptEnabled(true);

		WebViewClient client = new Client();
		// Registered as "TocProcessor" because the javascript: URL in onPageFinished calls
		// window.TocProcessor.process.
		webView.addJavascriptInterface(new TocProcessor(), "TocProcessor");
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		// Looks the map up by the place's own map id, not by currentMapId.
		DownloadedMap map = MapManager.getInstance().getRenderableDownloadedMap(place.getMapId());
		if (map != null) {
			File wikiDirLocalized = map.getWikiDirLocalized();
			if (wikiDirLocalized != null) {
				baseUrl = "file://"+wikiDirLocalized.getAbsolutePath()+"/";
				webView.loadUrl(baseUrl+place.getLocalizedWikiUri());
			}

		}
		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		Logger.d("ViewWikiFragment.onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	public boolean hasToc() {
		return StringHelper.isNotEmpty(tocHtml);
	}
	
	public String getTocHtml() {
		return tocHtml;
	}
	
	public Place getPlace() {
		return place;
	}
	
	/**
	 * Strips the previous anchor from the current URL and loads the URL with "#anchor" appended.
	 * For example, ".../a.html#intro" with oldAnchor "intro" and anchor "history" becomes
	 * ".../a.html#history".
	 */
	public void loadAnchor(final String anchor) {
		Logger.v("ViewWikiFragment.loadAnchor", "loading anchor:"+anchor+" current url:"+webView.getUrl());
		String url = webView.getUrl();
		if (anchor != oldAnchor) {
			if (url.contains("#"+oldAnchor)) {
				url = url.replace("#"+oldAnchor, "");
			}
		}
		// do not append the same anchor twice
		if (StringHelper.isNotEmpty(url) && url.contains("#"+anchor)) {
			Logger.d("ViewWikiFragment.loadAnchor", "anchor already set, skipping.");
		} else {
			// Remembered so the next call can remove it again.
			oldAnchor = anchor;
			webView.loadUrl(url+"#"+anchor);
		}
	}
	
	private class Client extends WebViewClient {

		/**
		 * Shared body of both shouldInterceptRequest overloads; returning null lets the WebView
		 * load the URL itself.
		 */
		private WebResourceResponse myShouldInterceptRequest(String url) {
			// Correct wrong links to image files

			if (url.contains(WIKI_IMAGE_DIR)) {
				// Takes everything after the first "/images/", so ".../images/Foo%20Bar.jpg"
				// yields "Foo%20Bar.jpg" before decoding.
				String file = url.substring(url.indexOf(WIKI_IMAGE_DIR)+WIKI_IMAGE_DIR.length());
				// decode the file name; a name with a bare '%' is taken undecoded
				try {
					file = StringHelper.decodeWebViewUrl(file);
				} catch (IllegalArgumentException ignored) {
				}
				if (StringHelper.isNotEmpty(file)) {
					String imgFileName = StringHelper.getWikiFileName(file, false);
					// Only intercepts when the corrected name differs; otherwise it falls through
					// to null and the original URL is loaded.
					if (!file.equals(imgFileName)) {
						Logger.d("ViewWikiFragment.myShouldInterceptRequest", "new:"+imgFileName+", old:"+file+", url:"+url);
						InputStream imgStream;
						try {
							DownloadedMap map = MapManager.getInstance().getRenderableDownloadedMap(place.getMapId());
							if (map != null) {
								// Resolves to the images subdirectory of the localized wiki
								// directory, joined with the corrected file name.
								File imgFile = new File(new File(map.getWikiDirLocalized(), WIKI_IMAGE_DIR), imgFileName);
								// The MIME type is guessed from the extension in the original URL.
								String mimeType = URLConnection.guessContentTypeFromName(url);
								imgStream = new FileInputStream(imgFile);
								return new WebResourceResponse(mimeType, null, imgStream);
							}
						} catch (Exception e) {
							GoogleAnalyticsTracking.exception(e, false);
							Logger.e("ViewWikiFragment.myShouldInterceptRequest", e);
						}
					}
				}
			} else if (url.contains(".html")) {
				try {
					String filename = url.substring(url.lastIndexOf("/")+1);
					// decode the file name
					filename = StringHelper.decodeWebViewUrl(filename);
					// get correct filename
					String newFilename = StringHelper.getWikiFileName(filename, false);
					// Rebuilds the page URL against baseUrl, so the page is read from the local
					// wiki directory under its corrected name.
					String wikiUrl = baseUrl+newFilename;
					URL url2 = new URL(wikiUrl);
					// open a connection to that source
					URLConnection ucon = url2.openConnection();
					// read the file
					InputStream is = ucon.getInputStream();
					// The buffer is sized from the reported content length.
					byte htmlBytes[] = new byte[ucon.getContentLength()];
					int read = 0, pos = 0, bytes2Read = htmlBytes.length;
					// A single read may return fewer bytes than asked for, so pos advances and
					// bytes2Read shrinks until the buffer is full or the stream ends (-1).
					while (bytes2Read > 0) {
						read = is.read(htmlBytes, pos, bytes2Read);
						if (read == -1) {
							break;
						}
						pos += read;
						bytes2Read -= read;
					}
					String html = new String(htmlBytes);
					is.close();
					// Fix image element
					html = html.replaceAll("srcset", "sauceset");
					return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.getBytes()));
				} catch (IOException e) {
					Logger.e("ViewWikiFragment.WebViewClient.shouldInterceptRequest", e);
				}
			}

			return null;
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Older Android versions call only this overload, and Lollipop and later call the
			// WebResourceRequest one, so each request reaches myShouldInterceptRequest once.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?  myShouldInterceptRequest(url) : null;// pre Lollipop
		}

		@TargetApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? myShouldInterceptRequest(request.getUrl().toString()) : null;// LOLLIPOP+
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (view != null && url != null) {
				Activity activity = getActivity();
				// Does nothing unless the host is a ViewWikiActivity that is not finishing.
				if (activity instanceof ViewWikiActivity && !activity.isFinishing()) {
					String filename = url.substring(url.lastIndexOf('/')+1);
					if (filename.endsWith(".html")) {
						Logger.d("ViewWikiFragment.onPageFinished", "We need to load last POI:"+filename+", mapid:"+currentMapId);
						// Replaces place with the one matching the loaded page's file name, so
						// getPlace follows link navigation.
						place = OfflinePlaceHelper.getPlace(activity, currentMapId, filename);
					}
					// Runs script in the page that passes the toc element's inner HTML to the
					// bridge, then refreshes the activity's options menu.
					view.loadUrl("javascript:window.TocProcessor.process(document.getElementById('toc').innerHTML);");
					((ViewWikiActivity)activity).updateOptionsMenu();
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Cleared so hasToc reports false until the new page's table of contents is reported.
			tocHtml = null;
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return false;
		}
	}
	
	public class TocProcessor {
		@JavascriptInterface
		public void process(String html) {
	    	tocHtml = html;
	    }
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void goBack() {
		Logger.d("ViewWikiFragment.goBack");
		webView.goBack();
	}

}
