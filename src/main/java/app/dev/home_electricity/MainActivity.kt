/*
 * Hosts a single WebView that shows a question-and-answer site and wires the Android activity
 * around it. onCreate configures the WebView once. Its chrome client hands the page's file-input
 * requests to a system picker, its download listener passes file links to DownloadManager, and its
 * view client toggles a progress bar, swaps in a bundled error page and sends off-site links to
 * other apps. The picker's callback is kept in a field between the request and onActivityResult,
 * which returns the chosen file to the page. Toolbar and drawer items mostly load fixed site
 * addresses into the same WebView, and back presses walk the WebView history before a two-press
 * exit.
 */
package app.dev.home_electricity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

/**
 * Every handler looks up the WebView again with findViewById(R.id.webframe) instead of holding a
 * reference, so all paths act on the one view from activity_main.
 */
@Suppress("DEPRECATION")
@SuppressLint("SetJavaScriptEnabled")
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the page's callback from the newer file-chooser path until onActivityResult answers
     * it; being lateinit, it has no value until the page first asks for a file, and reading it
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var uploadMessage: ValueCallback<Array<Uri>>
    /**
     * Callback for the older chooser path; it is cleared after each answer so a finished request
     * is not answered twice.
     */
    private var uploadMessageLegacy: ValueCallback<Uri>? = null
    /**
     * Set by the first back press at the start of history and cleared by a delayed task 2000 ms
     * later; a second press inside that window exits.
     */
    private var backPressedOnce: Boolean = false
    /**
     * Request codes tell onActivityResult which chooser path started the picker, so the two values
     * must differ.
     */
    private val fileChooserRequestCode = 100
    private val legacyFileChooserRequestCode = 1
    @SuppressLint("SdCardPath")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null /* fix material design icons colour */
        findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/app_index/index.html")
        findViewById<WebView>(R.id.webframe).settings.userAgentString = toString()
        findViewById<WebView>(R.id.webframe).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webframe).settings.allowFileAccess = true
        // DOM storage and the app cache let the site keep its own state and cached resources, with
        // the cache path inside the app's private data directory.
        findViewById<WebView>(R.id.webframe).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webframe).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webframe).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webframe).settings.setAppCachePath("/data/data/$packageName/cache")
        /*----- File Upload -------*/
        findViewById<WebView>(R.id.webframe).webChromeClient = object : WebChromeClient() {
            // For Android 5.0
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // The callback must be stored because the page waits on it until onActivityResult
                // delivers the picked files; returning true tells WebView this request is being
                // handled.
                uploadMessage = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(intent, fileChooserRequestCode)
                return true
            }
            // For Android below 5.0
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
                // Older WebViews call this overload instead, and its callback takes a single Uri,
                // so only one file can come back.
                uploadMessageLegacy = uploadMsg
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                startActivityForResult(intent, legacyFileChooserRequestCode)
            }
        }

        /* ------- Download Files --------*/
        findViewById<WebView>(R.id.webframe).setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            // Copying the page's cookies and user agent into the request lets DownloadManager
            // fetch links that need the same session as the page.
            val cookies: String? = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription(getString(R.string.downloading))
            // guessFileName prefers a name from Content-Disposition and otherwise uses the URL and
            // MIME type; for example, a URL ending in /files/report.pdf with no disposition gives
            // report.pdf.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            request.setTitle(fileName)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file is saved to the app-specific Downloads folder on external storage under the
            // guessed name.
            request.setDestinationInExternalFilesDir(this@MainActivity, Environment.DIRECTORY_DOWNLOADS, fileName)
            val dm: DownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(applicationContext, getString(R.string.d_is_s), Toast.LENGTH_LONG).show()
        }

        /* ----------- Progress ----------*/
        findViewById<WebView>(R.id.webframe).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The preloader is shown at every page start and hidden again in onPageFinished.
                findViewById<ProgressBar>(R.id.preloader).visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.preloader).visibility = View.GONE
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // This overload also fires for subresource failures; only a failed main frame
                // replaces the page with the bundled 404 page.
                if (request.isForMainFrame) {
                    findViewById<WebView>(R.id.webframe).loadUrl("file:///android_asset/404.html")
                }
            }
            // Returns false, so the WebView loads the link itself, only when the host is exactly
            // portal.example. Any other host goes to an external app through ACTION_VIEW, and true
            // stops the WebView from loading it. This includes subdomains and links such as
            // mailto: whose host is null.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                when (uri.host) {
                    "portal.example" -> {
                        return false
                    }
                    else -> {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // No installed app opens this link; the current page stays.
                        }
                        return true
                    }
                }
            }
        }
        /* ----------- Drawer Menu ----------*/
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // The toggle has to be registered as a drawer listener and then synced so the toolbar icon
        // matches the drawer state and opens it on tap.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }
    /**
     * Back closes an open drawer first, then steps back through WebView history, and only at the
     * start of history applies the double-press exit.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (findViewById<WebView>(R.id.webframe).canGoBack()) {
                findViewById<WebView>(R.id.webframe).goBack()
            } else {
                if (backPressedOnce) {
                    super.onBackPressed()
                } else {
                    backPressedOnce = true
                    Toast.makeText(this, "إضغط مجددا للخروج من التطبيق", Toast.LENGTH_SHORT).show()
                    // Handler() binds to the main looper here because onBackPressed runs on the UI
                    // thread.
                    Handler().postDelayed({
                        backPressedOnce = false
                    }, 2000)
                }
            }
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Every branch returns true, including unknown ids, so no item reaches the superclass
        // handling.
        return when (item.itemId) {
            R.id.action_home -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/app_index/index.html")
                true
            }
            R.id.action_reload -> {
                findViewById<WebView>(R.id.webframe).reload()
                Snackbar.make(window.decorView, "جاري تحديث الصفحة", Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show()
                true
            }
            R.id.action_about -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/%D9%84%D9%85%D8%AD%D8%A9-%D8%B9%D9%86-%D8%A7%D9%84%D8%AA%D8%B7%D8%A8%D9%8A%D9%82")
                true
            }
            else -> {
                true
            }
        }
    }
    /**
     * The branch is chosen by SDK level first. On API 21 and later only fileChooserRequestCode is
     * answered and other codes are ignored. Below 21 the legacy code is answered and any other
     * code shows a failure toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // For Android versions >= 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == fileChooserRequestCode) {
                // parseResult yields null when the picker was cancelled or returned no data, and
                // that null is still passed on, so the page's pending file request is always
                // answered.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            }
            // For Android versions < 5.0
        } else if (requestCode == legacyFileChooserRequestCode) {
            if (null == uploadMessageLegacy) return
            // takeIf keeps the picked Uri only when the result is RESULT_OK, so a cancelled pick
            // delivers null to the page.
            val result = intent?.data.takeIf { resultCode == Activity.RESULT_OK }
            uploadMessageLegacy?.onReceiveValue(result)
            uploadMessageLegacy = null
        } else {
            Toast.makeText(this, "فشل رفع الملف", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Items either load a fixed site page, share the store link or finish the activity; after any
     * item, including an unknown id, the drawer is closed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.n_home -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/app_index/index.html")
            }
            R.id.n_info -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/blog?category=2")
            }
            R.id.n_tips -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/blog?category=1")
            }
            R.id.n_share -> {
                // ACTION_SEND with text/plain and EXTRA_TEXT hands the message to any app that
                // accepts shared text.
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(
                            Intent.EXTRA_TEXT,
                            "مرحبا أنا أدعوك لإستخدام أفضل تطبيق منصة بنك أسئلة وأجوبة للكهرباء المنزلية " +
                                    "\nhttps://play.google.com/store/apps/details?id=app.dev.home_electricity"
                    )
                    type = "text/plain"
                }
                // createChooser shows the app list every time instead of using a remembered
                // default app.
                startActivity(Intent.createChooser(sendIntent, "مشاركة التطبيق"))
            }
            R.id.n_exit -> {
                // finish() closes the activity at once, bypassing the double-press check in
                // onBackPressed.
                finish()
            }
            R.id.n_messages -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/?qa=messages")
            }
            R.id.n_asks -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/questions")
            }
            R.id.n_contact -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/?qa=feedback")
            }
            R.id.n_user -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/?qa=user")
            }
            R.id.n_ask -> {
                findViewById<WebView>(R.id.webframe).loadUrl("https://portal.example/qa_site/?qa=ask")
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }
}
