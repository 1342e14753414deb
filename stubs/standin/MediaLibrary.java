package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's media library (the MediaStore provider), not a real one. It creates
 * short audio files (1 s of silence, WAV) in the phone's music folder, keeps one row for each in
 * its table and answers the app's queries of external audio from that table; the phone's player
 * is told that each file plays for 1 s.
 */
public class MediaLibrary extends ContentProvider {
    private static final int SAMPLE_RATE = 8000;

    private SQLiteDatabase table;

    /** Brings the library up with a song of each title, and one sound that is not music. */
    public static MediaLibrary install(String... titles) {
        MediaLibrary library = Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        for (String title : titles) {
            library.add(title, true);
        }
        library.add("Doorbell", false);
        return library;
    }

    @Override
    public boolean onCreate() {
        table = SQLiteDatabase.create(null);
        table.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, album TEXT,"
                + " artist TEXT, is_music INTEGER)");
        return true;
    }

    /** Creates the file and adds its row: its path. */
    public String add(String title, boolean music) {
        File folder = Environment.getExternalStoragePublicDirectory(music ? Environment.DIRECTORY_MUSIC
                : Environment.DIRECTORY_NOTIFICATIONS);
        folder.mkdirs();
        File file = new File(folder, title + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(silence());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ALBUM, "Stand-in");
        row.put(MediaStore.Audio.Media.ARTIST, "Stand-in");
        row.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        table.insert("audio", null, row);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getAbsolutePath();
    }

    /** The path of the file with the title, or null. */
    public String path(String title) {
        try (Cursor row = table.query("audio", new String[]{MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /** 1 s of 8-bit mono silence. */
    private static byte[] silence() {
        byte[] wav = new byte[44 + SAMPLE_RATE];
        byte[] header = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a'};
        System.arraycopy(header, 0, wav, 0, header.length);
        putInt(wav, 4, wav.length - 8);
        putInt(wav, 24, SAMPLE_RATE);
        putInt(wav, 28, SAMPLE_RATE);
        putInt(wav, 40, SAMPLE_RATE);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return wav;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            return null;
        }
        return table.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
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
