// Stand-in for Firebase Authentication, a sign-in service (not Google's code): accounts in memory.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.stub.Stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Email accounts come from the data file's "accounts" list and from createUser...; anonymous
 * users are made on demand. Google, Facebook and phone credentials are refused: none of those
 * services is here.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    static {
        Stub.onReset(() -> {
            synchronized (FirebaseAuth.class) {
                instance = null;
            }
        });
    }

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    final Map<String, FirebaseUser> accountsByEmail = new LinkedHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    @SuppressWarnings("unchecked")
    private FirebaseAuth() {
        Object accounts = Stub.data().get("accounts");
        if (accounts instanceof List) {
            for (Object o : (List<Object>) accounts) {
                Map<String, Object> a = (Map<String, Object>) o;
                FirebaseUser user = new FirebaseUser(this, (String) a.get("uid"), false, "password");
                user.email = (String) a.get("email");
                user.password = (String) a.get("password");
                user.displayName = (String) a.get("display_name");
                user.phoneNumber = (String) a.get("phone");
                accountsByEmail.put(user.email.toLowerCase(), user);
            }
        }
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @Nullable
    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /**
     * Empty here; Firebase sets the language of its emails and texts to the app's locale.
     */
    public void useAppLanguage() {
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        Stub.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        user.lastSignIn = android.os.SystemClock.elapsedRealtime();
        currentUser = user;
        for (AuthStateListener l : new ArrayList<>(listeners)) {
            Stub.post(() -> {
                if (listeners.contains(l)) l.onAuthStateChanged(this);
            });
        }
        return Stub.result(new AuthResult(user));
    }

    @NonNull
    public Task<AuthResult> signInAnonymously() {
        // Always makes a new anonymous user; Firebase returns the signed-in anonymous user if
        // there is one.
        return signIn(new FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").substring(0, 28), true, "firebase"));
    }

    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Stub.failure(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Stub.failure(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        }
        if (accountsByEmail.containsKey(email.toLowerCase())) {
            return Stub.failure(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").substring(0, 28), false, "password");
        user.email = email;
        user.password = password;
        accountsByEmail.put(email.toLowerCase(), user);
        return signIn(user);
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        FirebaseUser user = accountsByEmail.get(email.toLowerCase());
        if (user == null) {
            return Stub.failure(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(password)) {
            return Stub.failure(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        }
        return signIn(user);
    }

    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential c = (EmailAuthCredential) credential;
            return signInWithEmailAndPassword(c.email, c.password);
        }
        return Stub.failure(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                "The " + credential.getProvider() + " sign-in service is not available."));
    }

    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!accountsByEmail.containsKey(email.toLowerCase())) {
            return Stub.failure(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        // Only checks that the account exists and sends no email, unlike Firebase, which mails a
        // reset link.
        return Stub.result(null);
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        for (AuthStateListener l : new ArrayList<>(listeners)) {
            Stub.post(() -> {
                if (listeners.contains(l)) l.onAuthStateChanged(this);
            });
        }
    }
}
