/*
 * Content provider whose only work is to capture the application context when the provider is
 * created, so that static helpers can reach it through appContext. Its query, insert, update,
 * delete and type calls do nothing and return null or zero.
 */
package com.tutk.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class IOTCameraProvider extends ContentProvider {
    public static Context appContext;

    @Override
    public boolean onCreate() {
        // Until this runs, appContext is null, and the preference, broadcast and license helpers
        // that read it would throw.
        appContext = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query( Uri uri,  String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert( Uri uri,  ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update( Uri uri,  ContentValues values, String selection,  String[] selectionArgs) {
        return 0;
    }
}
