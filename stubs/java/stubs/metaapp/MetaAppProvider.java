/*
 * Stand-in for MetaApp, the platform app, which is outside this project: a ContentProvider at the
 * authority of the setting mpg_metaapp_authority that answers, through ContentResolver.call,
 * whether a game runs inside it ("isInside") and authorizes a game's login ("authorize") from its
 * own state: the games it runs and its signed-in user.
 */
package stubs.metaapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MetaAppProvider extends ContentProvider {
    public static final int NOT_SIGNED_IN = 401;

    private final Set<String> runningGames = new HashSet<>();
    private final Set<String> authorizedGames = new HashSet<>();
    private String uid;
    private String userName;

    /** Signs a user in to MetaApp; a test's own call. */
    public void signIn(String uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    /** Runs a game inside MetaApp; a test's own call. */
    public void runGame(String gamePackage) {
        runningGames.add(gamePackage);
    }

    @Override
    public Bundle call(String method, String gamePackage, Bundle extras) {
        Bundle reply = new Bundle();
        if ("isInside".equals(method)) {
            reply.putBoolean("inside", runningGames.contains(gamePackage));
        } else if ("authorize".equals(method) && uid == null) {
            reply.putInt("code", NOT_SIGNED_IN);
            reply.putString("message", "no user signed in to MetaApp");
        } else if ("authorize".equals(method)) {
            reply.putBoolean("success", true);
            reply.putBoolean("isNewAccount", authorizedGames.add(gamePackage));
            byte[] seed = (uid + "/" + gamePackage).getBytes(StandardCharsets.UTF_8);
            reply.putString("openId", UUID.nameUUIDFromBytes(seed).toString());
            reply.putString("uid", uid);
            reply.putString("userName", userName);
            reply.putString("token", UUID.randomUUID().toString());
        }
        return reply;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
