package au.com.cybeza.vibrancelabrary.Music;

/**
 * One song of the phone's media library: its file path, title, album and artist.
 */
public class VibranceAudio {
    private String data;
    private String title;
    private String album;
    private String artist;

    public VibranceAudio(String data, String title, String album, String artist) {
        this.data = data;
        this.title = title;
        this.album = album;
        this.artist = artist;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }
}
