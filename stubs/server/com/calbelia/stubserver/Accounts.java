// Stand-in for the signalling server, which can't be had here: not part of the library.
package com.calbelia.stubserver;

import com.calbelia.common.Init;
import com.calbelia.protocol.BaseTypes;
import com.calbelia.protocol.CommonProto;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's users, in memory, keyed by user id (the signed-up number).
 * <p>
 * A user's credential is hash(userId + secret), hash being the client's Init.hash (SHA-256 of
 * the UTF-8 string, as lowercase hex). The signup request carries that value itself; a password
 * update carries the secret. A password sent at login or resend matches when it is the
 * credential (the client's "setings_needupdatedpassword" 2) or when hash(userId + password) is
 * (the plain password, setting 0).
 */
public final class Accounts {

	/** One user. Fields are guarded by the Account's monitor. */
	public static final class Account {
		public final String userId;
		String credential = "";
		String activationCode = "";
		boolean activated;
		boolean mobile;
		String phoneNumber = "";
		BaseTypes.AppDetails appDetails = BaseTypes.AppDetails.getDefaultInstance();
		/** The user's contacts (numbers) and the numbers the user blocked. */
		final Set<String> contacts = new LinkedHashSet<>();
		final Set<String> blocked = new LinkedHashSet<>();
		/** The user's profile: name, status text and photo id, as SetProfileRequest sent it. */
		CommonProto.UserProfile profile = CommonProto.UserProfile.getDefaultInstance();

		Account(String userId) {
			this.userId = userId;
		}

		public synchronized boolean isActivated() {
			return activated;
		}

		/** is_mobile of the last signup. */
		public synchronized boolean isMobile() {
			return mobile;
		}

		public synchronized String activationCode() {
			return activationCode;
		}

		public synchronized BaseTypes.AppDetails appDetails() {
			return appDetails;
		}

		public synchronized boolean passwordMatches(String password) {
			return !credential.isEmpty() && (credential.equals(password) || credential.equals(Init.hash(userId + password)));
		}

		/** A copy of the user's contacts. */
		public synchronized Set<String> contacts() {
			return new LinkedHashSet<>(contacts);
		}

		/** A copy of the numbers the user blocked. */
		public synchronized Set<String> blocked() {
			return new LinkedHashSet<>(blocked);
		}

		public synchronized CommonProto.UserProfile profile() {
			return profile;
		}

		/** Sets the profile, as the user's SetProfileRequest would (for tests). */
		public synchronized void setProfile(CommonProto.UserProfile profile) {
			this.profile = profile;
		}

		synchronized String newActivationCode() {
			activationCode = String.format("%06d", RANDOM.nextInt(1000000));
			System.out.println("stubserver: activation code for " + userId + ": " + activationCode);
			return activationCode;
		}

		synchronized void keepAppDetails(boolean present, BaseTypes.AppDetails details) {
			if (present)
				appDetails = details;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, Account> users = new ConcurrentHashMap<>();

	/** The user, or null. */
	public Account get(String userId) {
		return userId == null ? null : users.get(userId);
	}

	/** The user, created when new. */
	Account getOrCreate(String userId) {
		return users.computeIfAbsent(userId, Account::new);
	}

	/** Adds an activated user with the given password, as signup and activation would (for tests). */
	public Account addActivated(String userId, String password) {
		Account account = getOrCreate(userId);
		synchronized (account) {
			account.credential = Init.hash(userId + password);
			account.activated = true;
		}
		return account;
	}
}
