/*
 * Implements Authenticator by accepting every login. Both authenticate overloads build a
 * UserProfile from their arguments without checking them, and logout does nothing.
 */
import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;
import com.talrifen.xpush.fw.service.auth.UserProfile;

public class DummyAuthenticator implements Authenticator {

	@Override
	public UserProfile authenticate(String userID, String password)
			throws AuthenticateException, AuthenticateSystemException {
		// No credential check is made; the profile carries the given ID and password as passed.
		return new UserProfile(userID, password);
	}

	@Override
	public void logout(UserProfile userProfile)
	throws AuthenticateSystemException {

	}

	@Override
	public UserProfile authenticate(String projectID, String userID, String password)
			throws AuthenticateException, AuthenticateSystemException {
		return new UserProfile(projectID, userID, password);
	}
	
	
}
