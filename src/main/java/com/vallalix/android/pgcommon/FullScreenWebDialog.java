/*
 * Shows a full-screen dialog holding a WebView that loads either a URL or an HTML string. An
 * optional close image in the top-right corner dismisses the dialog. The view tree is built once,
 * lazily, on the first show call. If the close delay is over 0.1 seconds, the close image starts
 * hidden and show schedules a runnable that reveals it after that many seconds.
 */
package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FullScreenWebDialog extends Dialog {
    /**
     * Seconds, not milliseconds; show multiplies this by 1000.
     */
    protected final double closeButtonDelay;
    protected final Activity activity;
    protected final int closeImageResource;
    protected final String closeImageAsset, messageUrl, messageHtml;
    private ImageView imageView;
    private WebView webView;
    private Runnable showDelayedRunnable;

    /**
     * Uses the full-screen light theme and no resource id, so the close image can only come from
     * the asset.
     */
    public FullScreenWebDialog(Activity activity, String messageUrl, String messageHtml, String closeImageAsset, double closeButtonDelay) {
        this(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, messageUrl, messageHtml, closeImageAsset, 0, closeButtonDelay);
    }

    public FullScreenWebDialog(Activity activity, int theme, String messageUrl, String messageHtml, String closeImageAsset, int closeImageResource, double closeButtonDelay) {
        // A theme of 0 falls back to the same full-screen light theme.
        super(activity, (theme == 0) ? android.R.style.Theme_Light_NoTitleBar_Fullscreen : theme);
        this.activity = activity;
        this.messageUrl = messageUrl;
        this.messageHtml = messageHtml;
        this.closeImageAsset = closeImageAsset;
        this.closeImageResource = closeImageResource;
        this.closeButtonDelay = closeButtonDelay;
    }

    @Override
	public void show() {
        initializeContents();
        // The runnable exists only after the first initializeContents with a delay, and it is
        // cleared after posting, so later show calls do not schedule it again. For example, a
        // delay of 2.5 posts it after 2500 ms.
        if (showDelayedRunnable != null) {
            Handler timer = new Handler();
            timer.postDelayed(showDelayedRunnable, (long) (closeButtonDelay*1000));
            showDelayedRunnable = null;
        }
        super.show();
    }

    protected void initializeContents() {
        // webView is set on the first run, so the view tree is created only once per dialog.
        if (webView == null) {
            ImageView imageView = null;
            Context context = getContext();

            WebView webView = new WebView(context);
            this.webView = webView;

            webView.setHorizontalScrollBarEnabled(false);
            webView.setHorizontalScrollbarOverlay(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setVerticalScrollbarOverlay(false);
            webView.getSettings().setJavaScriptEnabled(true);

            // A URL takes precedence over HTML. When both are null, a placeholder page is shown
            // and a log line is written.
            if (messageUrl != null) {
                webView.loadUrl(messageUrl);
            } else {
                // Format a WebView using the HTML contained in the 'messageHtml' String
                String html;
                if (messageHtml != null) {
                    html = messageHtml;
                } else {
                    PGLog.log("NO DATA", "showing that error");
                    html = "<html>\n<!-- Error: messageUrl and messageHtml are both null -->\n<body>No Data</body>\n</html>";
                }
                webView.loadDataWithBaseURL("http://", html, null, "base64", null);
            }

            RelativeLayout.LayoutParams webParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            RelativeLayout layout=new RelativeLayout(context);
            layout.addView(webView, webParams);
            // Add the close button
            if (closeImageResource != 0) {
                imageView = new ImageView(context);
                imageView.setImageResource(closeImageResource);
                this.imageView = imageView;
            } else if (closeImageAsset != null) {
                imageView = new ImageView(context);
                imageView.setImageDrawable(AssetUtils.loadDrawableAsset(context, closeImageAsset));
                this.imageView = imageView;
            }
            if (imageView != null) {
                // The button is square, sized from the longer screen side by getCloseButtonSize.
                int width = getCloseButtonSize();
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, width);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }});
                layout.addView(imageView, imageParams);
                // With a delay of 0.1 seconds or less, the button is visible at once and no
                // runnable is created.
                if (closeButtonDelay > 0.1) {
                    imageView.setVisibility(View.GONE);
                    final ImageView finalImageView = imageView;
                    showDelayedRunnable = new Runnable() {
                        @Override
                        public void run() {
                            finalImageView.setVisibility(View.VISIBLE);
                        }};
                }
            }
            setContentView(layout);
        }
    }

    public int getCloseButtonSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Using the longer side gives the same size in either orientation; for example, a
        // 1080x1920 display gives 1920 / 15 = 128 pixels.
        int size = Math.max(metrics.heightPixels, metrics.widthPixels);
        return size / 15;
    }

    /**
     * Null until show has run once.
     */
    public WebView getWebView() {
        return webView;
    }

    public ImageView getImageView() {
        return imageView;
    }
}
