package standin;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for Google sign-in, which can't be reached here; it is not rebuilt. For an account id it
 * stores what a finished sign-in leaves behind: a credential with a new access token and no expiry,
 * in the tokens folder, through the OAuth library's own store. The plugin then uses that account
 * without a browser, and the Drive stand-in accepts exactly that token.
 */
public class GoogleSignInStandIn {

	public static String signIn(File tokensFolder, String accountId) throws IOException {
		String token = UUID.randomUUID().toString();
		// Unlike a real sign-in, no refresh token or expiry.
		StoredCredential.getDefaultDataStore(new FileDataStoreFactory(tokensFolder))
				.set(accountId, new StoredCredential().setAccessToken(token));
		return token;
	}
}
