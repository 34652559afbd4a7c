/*
 * Hands a file held by SkatteverketSingleFileStore to other apps through content URIs. The URI's
 * last path segment is the store key: getType and openFile both look it up there, and openFile
 * opens the file read-only. Query, insert, update and delete only return null or zero.
 */
package se.mimero.ef.mobil.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the file in SkatteverketSingleFileStore as content://se.mimero.ef.mobil.android.provider/<id>
 * to the PDF viewer that the user chooses.
 */
public class SkatteverketContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// No setup is needed here, because every call reaches the store through
		// getInstance(getContext()).
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return SkatteverketSingleFileStore.getInstance(getContext()).getType(uri.getLastPathSegment());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = SkatteverketSingleFileStore.getInstance(getContext()).getFile(uri.getLastPathSegment());
		// A key the store does not know gives null, which becomes FileNotFoundException, so the
		// reader's openInputStream fails.
		if(file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
