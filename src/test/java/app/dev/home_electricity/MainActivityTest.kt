/*
 * Drives MainActivity under Robolectric and checks the wiring the activity gives its WebView: the
 * start page, options and drawer actions, back handling, the preloader, link routing, file
 * picking, downloads and the error page. JUnit makes a new instance for each test, so every test
 * starts from a freshly built activity. The shadowed WebView fetches nothing. It records loadUrl,
 * reload and goBack calls and exposes the clients the activity installed, so tests call those
 * clients directly. The idle and selectDrawerItem helpers advance the paused main looper so drawer
 * animations and posted work finish before the assertions run.
 */
package app.dev.home_electricity

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.design.widget.NavigationView
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected as the first load and after the home action. It is also the URL that must stay
     * loaded when only a subresource fails.
     */
    private val home = "https://portal.example/qa_site/app_index/index.html"
    /**
     * setup() takes the activity through create, start and resume, so the views and clients below
     * already exist.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.findViewById<WebView>(R.id.webframe)
    private val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)

    /**
     * Advances the looper in 16 ms frames and calls computeScroll each frame so DrawerLayout keeps
     * settling its open or close animation. For example, 800 gives 50 frames, while 2100 gives 131
     * frames, which is 2096 ms because the remainder below 16 is dropped.
     */
    private fun idle(ms: Long) {
        repeat((ms / 16).toInt()) { drawer.computeScroll(); ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
    }

    /**
     * Opens the drawer without animation and fires the item as a tap would. It then waits 800 ms
     * so the drawer has finished closing before isDrawerOpen is checked.
     */
    private fun selectDrawerItem(id: Int) {
        drawer.openDrawer(GravityCompat.START, false)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle(800)
    }

    @Test
    fun startLoadsHomeWithToolbarAsActionBar() {
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        // The title shows on the Toolbar only if the activity installed that Toolbar as its
        // support action bar.
        activity.supportActionBar!!.title = "عنوان"
        assertEquals("عنوان", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun optionsMenuLoadsPagesAndReloads() {
        shadowOf(activity).clickMenuItem(R.id.action_about)
        // Only the prefix is checked, up to the start of the percent-encoded page path.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://portal.example/qa_site/%D9%84"))
        shadowOf(activity).clickMenuItem(R.id.action_home)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        // The looper is drained before counting, so work posted by the menu handler has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // The snackbar text is found by the design library's id under the decor view.
        val snack = activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        assertEquals("جاري تحديث الصفحة", snack.text.toString())
    }

    @Test
    fun drawerItemsLoadShareAndExit() {
        selectDrawerItem(R.id.n_info)
        assertEquals("https://portal.example/qa_site/blog?category=2", shadowOf(web).lastLoadedUrl)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        selectDrawerItem(R.id.n_share)
        // nextStartedActivity removes the oldest recorded start, so the share chooser is read
        // before the exit item is tried.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("مرحبا أنا أدعوك"))

        selectDrawerItem(R.id.n_exit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesDrawerThenGoesBackThenExitsOnSecondPress() {
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        idle(800)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // Sets what canGoBack reports, so this press must go to WebView history instead of the
        // exit logic.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("إضغط مجددا للخروج من التطبيق", ShadowToast.getTextOfLatestToast())
        // The 2096 ms of looper time let the exit window lapse, so the next press counts as a new
        // first press. Only the press right after it finishes the activity.
        idle(2100)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun preloaderShowsWhilePageLoads() {
        // The callbacks are invoked directly, with no page actually loading.
        val client = shadowOf(web).webViewClient
        val preloader = activity.findViewById<ProgressBar>(R.id.preloader)
        client.onPageStarted(web, home, null)
        assertEquals(View.VISIBLE, preloader.visibility)
        client.onPageFinished(web, home)
        assertEquals(View.GONE, preloader.visibility)
    }

    @Test
    fun portalLinksStayAndOtherHostsOpenOutside() {
        val client = shadowOf(web).webViewClient
        // False leaves portal links for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/qa_site/questions"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/page"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://other.example/page"), view.data)
        // With checkActivities on, startActivity throws when nothing resolves the intent. A true
        // result for an unhandled scheme therefore shows the failure does not escape
        // shouldOverrideUrlLoading.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "unknownapp://open"))
    }

    private val picked = Uri.parse("content://files/manual.pdf")

    /**
     * Opens the chooser and captures the ACTION_GET_CONTENT intent started for a result. It then
     * feeds a result back through receiveResult. The shadowed parseResult turns RESULT_OK with
     * data into an array holding picked, and anything else into null. single() fails unless the
     * callback ran exactly once.
     */
    private fun pickWithChooser(resultCode: Int): Array<Uri>? {
        val delivered = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            // createIntent gives an empty Intent, so the ACTION_GET_CONTENT checked below cannot
            // come from it.
            override fun createIntent() = Intent()
        }
        // True tells the WebView the callback will be answered.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { delivered += it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, resultCode, Intent().setData(picked))
        return delivered.single()
    }

    @Test
    fun pickedFileReachesPageAndCancelDeliversNull() {
        assertEquals(listOf(picked), pickWithChooser(Activity.RESULT_OK)!!.toList())
        assertNull(pickWithChooser(Activity.RESULT_CANCELED))
    }

    @Test
    fun legacyPickerDeliversOnceThenClearsCallback() {
        // onActivityResult is protected, so it is reached by reflection.
        val onActivityResult = MainActivity::class.java.getDeclaredMethod(
            "onActivityResult", Int::class.java, Int::class.java, Intent::class.java).apply { isAccessible = true }
        val delivered = mutableListOf<Uri?>()
        val sdk = Build.VERSION.SDK_INT
        // SDK level 19 selects the pre-Lollipop openFileChooser path. The finally block restores
        // the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        try {
            shadowOf(web).webChromeClient.openFileChooser(ValueCallback { delivered += it }, "*/*", "")
            val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
            // The same result is delivered twice. One entry in delivered shows the callback was
            // cleared after the first delivery.
            repeat(2) { onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, Intent().setData(picked)) }
            assertEquals(listOf(picked), delivered)
            // A result for code 100 with no data, arriving after the callback was cleared, must
            // produce the failure toast.
            onActivityResult.invoke(activity, 100, Activity.RESULT_OK, null)
            assertEquals("فشل رفع الملف", ShadowToast.getTextOfLatestToast())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun downloadIsQueuedUnderTheFilesOwnName() {
        val url = "https://portal.example/files/manual.pdf"
        // This cookie must reappear as the request's cookie header.
        CookieManager.getInstance().setCookie(url, "sid=1")
        // The file name comes from the content disposition. The WebView supplies the user agent,
        // mime type and a length of 10.
        shadowOf(web).downloadListener.onDownloadStart(url, "agent", "attachment; filename=manual.pdf", "application/pdf", 10)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // getRequest(0) is the first queued request. It is shadowed again so its fields can be
        // read.
        val request = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("application/pdf", request.mimeType)
        assertEquals("manual.pdf", request.title)
        // The saved file keeps the name taken from the disposition.
        assertEquals("manual.pdf", request.destination.lastPathSegment)
        val headers = request.requestHeaders.associate { it.first to it.second }
        // Exactly these two headers are expected, with the keys spelled as shown.
        assertEquals(mapOf("cookie" to "sid=1", "User-Agent" to "agent"), headers)
        assertEquals(activity.getString(R.string.d_is_s), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Builds a request for an image on the portal. Only isForMainFrame varies between the two
     * calls.
     */
    private fun failedRequest(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://portal.example/qa_site/logo.png")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlyMainFrameFailureShowsErrorPage() {
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "unreachable"
        }
        client.onReceivedError(web, failedRequest(false), error)
        // The subresource failure loads nothing, so home is still the last URL.
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        client.onReceivedError(web, failedRequest(true), error)
        // A main-frame failure swaps in the bundled error page.
        assertEquals("file:///android_asset/404.html", shadowOf(web).lastLoadedUrl)
    }
}
