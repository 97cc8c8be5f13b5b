// Host part: Robolectric runs this application in place of App (it looks for "Test" + the manifest's class name).
// On Android the library's warm-up bind creates the VPN service in its own process and is handed the service's
// binder; Robolectric answers a bind with a null component and binder unless told what to hand, so the bind
// here is handed the service's component and an empty binder.
package free.vpn.proxy.secure

import android.content.ComponentName
import android.os.Binder
import com.lanlevio.singBox.service.SingBoxVpnService
import org.robolectric.Shadows.shadowOf

class TestApp : App() {
    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, SingBoxVpnService::class.java), Binder())
        super.onCreate()
    }
}
