/*
 * Shows a per-brand FAQ web page in a WebView under a custom top bar. onCreate sets up the bar and
 * the back arrow, picks a URL from ActivityTracker.brand and passes it to loadFaqPage. loadFaqPage
 * creates a cancelable loading dialog, configures the WebView and dismisses the dialog from
 * onPageFinished. The back arrow and the back key both end in onBackPressed, which closes the
 * screen.
 */
package com.elvalio.itelmobiledialer.dialer

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airtel.airteltalk.R
import com.elvalio.itelmobiledialer.common.ActivityTracker
import com.elvalio.itelmobiledialer.customview.LoadingDialog
import com.elvalio.itelmobiledialer.service.DialerService.DialerBrand

class SupportActivity : AppCompatActivity() {
    private lateinit var backButton: ImageView
    private lateinit var nextText: TextView
    private lateinit var topBar: RelativeLayout
    private lateinit var webView: WebView
    private var progressDialog: Dialog? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        requestWindowFeature(1)
        setContentView(R.layout.activity_support_faq)
        topBar = findViewById<RelativeLayout>(R.id.topBar) as RelativeLayout
        topBar.setBackgroundColor(resources.getColor(R.color.color_primary_light))
        nextText = findViewById<TextView>(R.id.tvNext) as TextView
        // The top bar's next label has no use on this screen, so it is removed from the layout.
        nextText.setVisibility(View.GONE)
        backButton = findViewById<ImageView>(R.id.ivBack) as ImageView
        backButton.setImageResource(2131231521)
        // The click goes through onBackPressed, so the arrow and the back key close the screen the
        // same way.
        backButton.setOnClickListener(
                { view: View -> onBackClick(this, view) }
        )
        webView = findViewById<WebView>(R.id.webView) as WebView
        // Only the seven brands tested here get a page. For any other brand nothing is loaded and
        // no dialog is created, so the WebView stays blank.
        if (ActivityTracker.brand == DialerBrand.AIRTELTALK) {
            loadFaqPage("http://support-a.example/faq.html")
        } else if (ActivityTracker.brand == DialerBrand.TOLKFREE) {
            loadFaqPage("http://support-b.example/faq.html")
        } else if (ActivityTracker.brand == DialerBrand.MAXCALL) {
            loadFaqPage("http://faq.support-c.example/")
        } else if (ActivityTracker.brand == DialerBrand.SAIF2GLOBAL) {
            loadFaqPage("http://support-d.example/faq.html")
        } else if (ActivityTracker.brand == DialerBrand.PIDIPOMPI) {
            loadFaqPage("http://www.support-e.example/faq.aspx")
        } else if (ActivityTracker.brand == DialerBrand.TIKTALK) {
            loadFaqPage("http://faq.support-f.example")
        } else if (ActivityTracker.brand == DialerBrand.CEBUFONE) {
            loadFaqPage("http://www.support-g.example/faq.html")
        }
    }

    /**
     * Must run after webView is assigned in onCreate. The dialog is kept in a field so the
     * client's onPageFinished can reach it, and later page loads dismiss the same dialog again.
     */
    private fun loadFaqPage(url: String) {
        progressDialog = LoadingDialog.create(this)
        if (progressDialog != null) {
            progressDialog!!.setCancelable(true)
        }
        // Overview mode with a wide viewport scales the page to the screen width.
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().setUseWideViewPort(true)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, str: String) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }
            }
        })
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {

        private fun onBackClick(activity: SupportActivity, view: View) {
            activity.onBackPressed()
        }
    }
}
