// Stand-in for the device's WebView provider, which Robolectric lacks: a Robolectric shadow of
// WebChromeClient.FileChooserParams.parseResult, registered in src/test/resources/robolectric.properties.
// A RESULT_OK result with data gives that Uri; anything else gives null.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
