/*
 * Shows one embedded web page over the game at a fixed rectangle. configure sets the static
 * geometry, background and close-button choice that the next startLoading reads. open either
 * reuses the single live instance to navigate or builds a new one, whose show runs startLoading on
 * the event thread and waits for it. startLoading adds up to three windows: the web view, a
 * translucent loading overlay and an optional close button. close removes them and clears
 * instance, so the next open starts fresh. Followed links either reload inside the view or go to
 * ScryerJNI as events.
 */
package com.tordetix.scryer;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InnerBrowserImpl implements View.OnTouchListener {
    private static final int STATUS_LOADING=0;
    private static final int STATUS_LOADED=1;
    
    private WebView webView;
    
    private AbsoluteLayout buttonContainer;
    private AbsoluteLayout webViewContainer;
    private FrameLayout loadingView;
    private TextView loadingTextView;
    private Button closeButton;
    private int status;
    private String url;
    
    private static int browserX;
    private static int browserY;
    private static int browserWidth;
    private static int browserHeight;
    private static int browserBackground;
    private static boolean useCloseButton;
    
    /**
     * Only one browser exists at a time; open sets this reference and close clears it.
     */
    public static InnerBrowserImpl instance=null;
    /**
     * These values apply only to the next startLoading, so an already open browser keeps its
     * layout.
     */
    public static void configure(int x,int y,int w,int h,int bkcolor,boolean closeButton){
        InnerBrowserImpl.browserX=x;
        InnerBrowserImpl.browserY=y;
        InnerBrowserImpl.browserWidth=w;
        InnerBrowserImpl.browserHeight=h;
        InnerBrowserImpl.browserBackground=bkcolor;
        InnerBrowserImpl.useCloseButton=closeButton;
    }
    
    public static void open(String url){
        if (instance!=null){
            // An open browser just loads the new URL and does not pick up new configure values.
            instance.navigateTo(url);
        } else {
            instance=new InnerBrowserImpl(url);
            instance.show();
        }
    }
    
    public InnerBrowserImpl(String url){
        this.url=url;
        this.status=STATUS_LOADING;
    }
    
    public void show(){
        Platform.invokeAndWait(new Runnable(){
            public void run() {
                startLoading();
            }            
        });
    }
    
    /**
     * This is posted to the event thread without waiting. If startLoading has not yet created the
     * web view, the URL is dropped.
     */
    public void navigateTo(final String url){
        Platform.invoke(new Runnable(){
            public void run() {
                if (webView!=null){
                    webView.loadUrl(url);
                }
            }            
        });
    }
    
    @SuppressWarnings("deprecation")
    protected void startLoading(){
        loadingView=new FrameLayout(Platform.mainActivity);
        loadingView.setBackgroundColor(0x80000000);
        loadingTextView=new TextView(Platform.mainActivity);
        loadingTextView.setGravity(Gravity.CENTER);
        loadingTextView.setTextColor(0xFFffffff);
        // Overlay and button labels come from ScryerJNI system properties and default to empty
        // text.
        String loadingText=ScryerJNI.getSystemProperty("Platform::LoadingText","");
        loadingTextView.setText(loadingText);
        loadingView.addView(loadingTextView);
        
        if (useCloseButton){
            buttonContainer=new AbsoluteLayout(Platform.mainActivity);
            closeButton=new Button(Platform.mainActivity);
            String closeText=ScryerJNI.getSystemProperty("Platform::CloseText","");
            closeButton.setText(closeText);
            Rect bounds=new Rect();
            closeButton.getPaint().getTextBounds(closeText,0,closeText.length(), bounds);
            // The button is the label's text bounds plus padding, plus 10 pixels of height and 20
            // of width. It sits 2 pixels inside the top-right corner, so browserX 0, width 800 and
            // bestWidth 100 put it at x 698.
            int bestHeight=bounds.height()+
                    closeButton.getPaddingTop()+closeButton.getPaddingBottom()+10;
            int bestWidth=bounds.width()+
                    closeButton.getPaddingLeft()+closeButton.getPaddingRight()+20;
            closeButton.setLayoutParams(new AbsoluteLayout.LayoutParams(
                bestWidth,bestHeight,
                browserX+browserWidth-bestWidth-2,
                browserY+2
            ));
            closeButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    close();
                }
            });
            buttonContainer.addView(closeButton);
        } else {
            buttonContainer=null;
        }
        
        webViewContainer=new AbsoluteLayout(Platform.mainActivity);
        webView=new WebView(Platform.mainActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        
        status=STATUS_LOADING;
        webView.setFocusable(true);
        webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
            InnerBrowserImpl.browserWidth, 
            InnerBrowserImpl.browserHeight,
            InnerBrowserImpl.browserX, 
            InnerBrowserImpl.browserY
        ));

        webView.setBackgroundColor(InnerBrowserImpl.browserBackground);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:")||
                        url.startsWith("https:")||
                        url.startsWith("javascript:")){
                    status=STATUS_LOADING;
                    // The overlay stays visible until onPageFinished hides it again.
                    loadingView.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                } else {
                    // other schemes are handed to the engine as an event
                    ScryerJNI.sendEvent(ScryerJNI.EVENT_INNER_BROWSER_ACTION,url);
                }
                // Returning true for every URL keeps WebView from navigating on its own, so each
                // load passes through the scheme check above.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.INVISIBLE);
                status=STATUS_LOADED;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url,
                    String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        webViewContainer.addView(webView);
        webViewContainer.setOnTouchListener(this);
        ScryerWindowManager.addWindow(webViewContainer);
        ScryerWindowManager.addWindow(loadingView);
        if (buttonContainer!=null){
            ScryerWindowManager.addWindow(buttonContainer);
        }

        webView.loadUrl(url);
    }
    
    public void onBack(){
        // Back first walks the page history. It closes only when there is no history, or when the
        // view is missing or hidden.
        if (webView==null||!webView.isShown()||!webView.canGoBack()){
            close();
        } else {
            webView.goBack();
        }
    }
    
    public void close(){
        Platform.invokeAndWait(new Runnable(){
            public void run() {
                // Runs on the event thread and blocks until the windows are gone. Clearing
                // instance last lets the next open build a new browser.
                ScryerWindowManager.removeWindow(webViewContainer);
                ScryerWindowManager.removeWindow(loadingView);
                if (buttonContainer!=null){
                    ScryerWindowManager.removeWindow(buttonContainer);
                }
                InnerBrowserImpl.instance=null;
            }
        });
    }

    public boolean onTouch(View v, MotionEvent e) {
        // Touches on the browser container go to the application canvas's onTouch, and its result
        // is returned.
        return ScryerApplication.instance.canvas.onTouch(v, e);
    }
}
