/*
 * Part of the stand-in for the Google sign-in provider of Play Services (see
 * GoogleSignInStandIn). Credential Manager reads the providers from the meta-data
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY of the app's services; this empty service only
 * carries that meta-data in the manifest, as Play Services' own holder service does. It is never
 * bound.
 */
package signin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ProviderMetadataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
