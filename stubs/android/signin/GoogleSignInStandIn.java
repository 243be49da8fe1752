/*
 * Stand-in for the Google sign-in credential provider of Play Services
 * (androidx.credentials:credentials-play-services-auth), which needs Google Play Services and
 * Google's servers, neither reachable here. Credential Manager finds it the way it finds the Play
 * Services provider: a <service> in the manifest whose meta-data
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY names this class. It answers every get request with
 * a Google ID credential of a fixed stand-in user; its ID token is an unsigned JWT-shaped string
 * that carries the request's nonce.
 */
package signin;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public class GoogleSignInStandIn implements CredentialProvider {
    private static final String ID = "standin.user@example.com";
    private static final String NAME = "Stand-in User";

    public GoogleSignInStandIn(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String nonce = null;
        String audience = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                nonce = ((GetSignInWithGoogleOption) option).getNonce();
                audience = ((GetSignInWithGoogleOption) option).getServerClientId();
            }
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(ID)
                .setDisplayName(NAME)
                .setIdToken(idToken(nonce, audience))
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new CreateCredentialUnsupportedException("The sign-in stand-in creates no credentials")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(String nonce, String audience) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("iss", "https://accounts.google.com");
            payload.put("sub", ID);
            payload.put("email", ID);
            payload.put("name", NAME);
            if (audience != null) payload.put("aud", audience);
            if (nonce != null) payload.put("nonce", nonce);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(payload.toString()) + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
