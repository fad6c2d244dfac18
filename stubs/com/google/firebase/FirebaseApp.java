// Stand-in for Firebase's FirebaseApp (firebase-common): one local default app, no Firebase project behind it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return DEFAULT_APP;
    }
}
