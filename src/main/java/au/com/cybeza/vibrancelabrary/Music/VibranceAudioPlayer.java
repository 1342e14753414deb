package au.com.cybeza.vibrancelabrary.Music;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Shared player that loads the device's music list and starts and binds MediaPlayerService to play
 * the track at playingIndex.
 */
public class VibranceAudioPlayer {
    private MediaPlayerService player;
    boolean serviceBound = false;

    public ArrayList<VibranceAudio> audioList = new ArrayList<>();
    Context context;

    public int playingIndex;

    public static VibranceAudioPlayer vibranceAudioPlayer;

    /**
     * player is set only once the connection arrives, which happens some time after bindService
     * returns.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) iBinder;
            player = binder.getService();
            serviceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;

        }
    };

    public VibranceAudioPlayer(Context context) {
        this.context = context;
        playingIndex = 0;
        loadAudio();
    }

    /**
     * Queries external media for entries flagged as music, sorted by title. audioList is filled
     * only when at least one row comes back. With no rows or a null cursor it stays empty.
     */
    private void loadAudio() {
        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cursor = contentResolver.query(uri, null, selection, null, sortOrder);

        if (cursor != null && cursor.getCount() > 0) {
            audioList = new ArrayList<>();
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                audioList.add(new VibranceAudio(data, title, album, artist));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The application context of the context passed on the first call is kept for the life of the
     * instance, so no screen is held after it closes. Contexts passed on later calls are ignored.
     */
    static public VibranceAudioPlayer sharedInstance(Context context) {
        if (vibranceAudioPlayer == null) {
            vibranceAudioPlayer = new VibranceAudioPlayer(context.getApplicationContext());
        }
        return vibranceAudioPlayer;

    }

    /**
     * Passes the path of the track at playingIndex to the service. Nothing happens with no songs,
     * or while already bound, so a new playingIndex only takes effect after unbinding.
     */
    public void play() {
        if (!serviceBound && !audioList.isEmpty()) {
            Intent playerIntent = new Intent(context, MediaPlayerService.class);
            playerIntent.putExtra("media", audioList.get(playingIndex).getData());
            context.startService(playerIntent);
            context.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stop(){

        player.stopSelf();
    }

    /**
     * Unbinds first, then stops the service. Does nothing when not bound.
     */
    public void unbind(){
        if (serviceBound){
            context.unbindService(serviceConnection);
            serviceBound = false;
            stop();
        }
    }
}
