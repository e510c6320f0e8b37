/*
 * Shows the playlist as a grid of track titles, hands a tapped track to TrackLoader and reads a
 * long-pressed track's tags on a worker thread. At creation it registers for the playlist
 * manager's broadcasts and asks it to load the saved playlist. If none was saved, it builds a new
 * playlist and asks the manager to expand it from the resource arrays and save it. The protected
 * hooks supply the file name, manager class, shared playlist and callbacks, so they can be
 * overridden. A tag result comes back through runOnUiThread; InfoCallback fills the info fields,
 * and buildInfoText turns them into dialog 2's text.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player: shows its playlist's tracks in a grid, plays a tapped track and shows a long-pressed
 * track's tags. Audioplayer_1610799280_f4d4f2183c is the same player with another playlist
 * manager and other info fields.
 */
public class Audioplayer_1610798643_0ea9542ff7 extends AppCompatActivity {
    /**
     * Package-private so the callback classes can write them; infoFields reads them when dialog
     * 2's text is built.
     */
    String failedFilename;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Set true just before showDialog(2) and reset when that dialog is dismissed; onCreateDialog
     * builds dialog 2 only while it is true.
     */
    boolean trackInfoShown;

    /**
     * Prefix for the extras of the expand request sent to the playlist manager.
     */
    private static final String EXTRA_PREFIX = "com.dormeria.dj_tiktok_viral_2020.PlaylistManager.extra.";

    /**
     * Backing list for the grid adapter, replaced wholesale by showPlaylist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackLoader trackLoader;
    private String infoText;

    /**
     * The running tag read; one that was ended posts nothing.
     */
    private TagReader tagReader;

    // The parts that the other player overrides.

    protected String playlistFilename() {
        // Passed to the manager both in the load request and as the save target of the expand
        // request.
        return "playlist_0ea9542ff7";
    }

    protected Class<?> playlistManager() {
        return Audioplayer_1610798643_0ea9542ff7_PlaylistManager.class;
    }

    protected String actionPrefix() {
        return Audioplayer_1610798643_0ea9542ff7_PlaylistManager.getActionPrefix();
    }

    protected Intent createLoadIntent() {
        return Audioplayer_1610798643_0ea9542ff7_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    protected Playlist getPlaylist() {
        return Audioplayer_1610798643_0ea9542ff7_PlaylistManager.getSharedPlaylist();
    }

    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1610798643_0ea9542ff7_PlaylistManager.setSharedPlaylist(playlist);
    }

    /**
     * A new listener per tap, carrying the tapped item.
     */
    protected TrackLoader.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1610798643_0ea9542ff7_ResultListener(this, item);
    }

    protected InfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1610798643_0ea9542ff7_InfoCallback(this, item);
    }

    protected Runnable noInfo(AudioItem item) {
        return new Audioplayer_1610798643_0ea9542ff7_NoInfo(this, item);
    }

    protected Runnable infoFailed() {
        return new Audioplayer_1610798643_0ea9542ff7_InfoFailed(this);
    }

    /**
     * Label and value of each info field, in the order shown.
     */
    protected Object[] infoFields() {
        // Pairs of a string resource id and then a value. buildInfoText reads even indexes as
        // labels and odd ones as values, so the array length must stay even.
        return new Object[] {
            R.string.info_title, infoTitle,
            R.string.info_artist, infoArtist,
            R.string.info_album, infoAlbum,
            R.string.info_genre, infoGenre,
            R.string.info_comment, infoComment,
            R.string.info_address, infoUrl,
        };
    }

    protected boolean isInfoShown() {
        return trackInfoShown;
    }

    protected void setInfoShown(boolean shown) {
        trackInfoShown = shown;
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions carry the manager's prefix, so only the suffix is compared; PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED both take the else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // First start: build the playlist from the shipped tracks and save it.
                setPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));

                // Explicit component with no data URI; the manager gets the resource ids of the
                // four parallel arrays through the extras.
                Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, context, playlistManager());
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename());
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // The playlist comes from getPlaylist rather than from the broadcast; null leaves
                // the grid empty.
                showPlaylist(getPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView grid = new RecyclerView(this);
        grid.setId(android.R.id.list);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        grid.setAdapter(adapter);
        setContentView(grid);

        trackLoader = new TrackLoader(this);

        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so the reply cannot arrive before the
        // receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // The tag read is ended first, so a result it posts later does nothing on the destroyed
        // activity.
        endTagRead(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        trackLoader.release();

        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();

        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }

        adapter.notifyDataSetChanged();
    }

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            // 16 dp in pixels: at density 2.0 this is 32, and the int cast truncates fractions.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            cell.setPadding(padding, padding, padding, padding);

            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set again on every bind, so a reused holder acts on its current
            // position's item.
            final AudioItem item = tracks.get(position);

            ((TextView) holder.itemView).setText(item.title);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The load result goes to the listener made by resultListener.
                    trackLoader.load(item, resultListener(item));
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private void showTrackInfo(AudioItem item) {
        // Any earlier read is ended, so only the newest long press opens a dialog; progress dialog
        // 3 stays until InfoCallback removes it.
        endTagRead(this);
        showDialog(3);

        tagReader = new TagReader(item);
        tagReader.start();
    }

    /**
     * Reads a track's tags off the UI thread and hands the result to the UI thread.
     */
    private final class TagReader extends Thread {
        private final AudioItem item;
        /**
         * Set by endTagRead on the UI thread and read by the runnable posted to the UI thread.
         */
        volatile boolean ended;

        TagReader(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            Runnable result;

            // A track without a URL skips the retriever and posts the noInfo runnable.
            if (item.url == null || item.url.isEmpty()) {
                result = noInfo(item);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    // The source comes from TrackLoader.resolve, with an empty header map.
                    retriever.setDataSource(TrackLoader.resolve(Audioplayer_1610798643_0ea9542ff7.this, item), new HashMap<String, String>());

                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    retriever.release();
                    // If all four tags are missing, info is null; InfoCallback then shows the
                    // title and URL and blanks artist, album and genre.
                    final TrackInfo info = title == null && artist == null && album == null && genre == null
                            ? null : new TrackInfo(title, artist, album, genre);
                    final InfoCallback callback = infoCallback(item);

                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfo(info);
                        }
                    };
                } catch (Exception e) {
                    // Any exception from resolving, setting the source or extracting tags posts
                    // infoFailed instead.
                    result = infoFailed();
                }
            }

            final Runnable post = result;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread when the runnable runs, so a read ended after it
                    // posted is still dropped.
                    if (!ended) {
                        post.run();
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            // Indeterminate, because the tag read reports no progress.
            progress.setIndeterminate(true);
            return progress;
        }

        // Built only while the info flag is set; otherwise it falls through to the superclass.
        // Dismissing the dialog clears the flag.
        if (id == 2 && isInfoShown()) {
            AlertDialog info = new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setInfoShown(false);
                }
            });
            return info;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has AudioService play the loaded file.
     */
    static void playLoadedTrack(Audioplayer_1610798643_0ea9542ff7 player, AudioItem item, LoadResult loadResult) {
        // Passes the path as a file URI; AudioService reads it back with getData().getPath() and
        // replaces whatever is playing.
        player.startService(new Intent(player, AudioService.class).setData(Uri.fromFile(new File(loadResult.path))));
    }

    /**
     * Makes dialog 2's text from the info fields, leaving out empty ones.
     */
    static void buildInfoText(Audioplayer_1610798643_0ea9542ff7 player) {
        StringBuilder text = new StringBuilder();
        // Example: title Intro, an empty artist, a null album and URL song.mp3 give two lines, the
        // title label with Intro and the address label with song.mp3; skipped values leave no
        // blank line.
        Object[] fields = player.infoFields();

        for (int i = 0; i < fields.length; i += 2) {
            String value = (String) fields[i + 1];

            if (value != null && !value.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                // Each line is the label, a colon and a space, then the value; a newline goes only
                // between lines.
                text.append(player.getString((Integer) fields[i])).append(": ").append(value);
            }
        }

        // Stored for onCreateDialog, which reads it when dialog 2 is next built.
        player.infoText = text.toString();
    }

    /**
     * Ends the running tag read.
     */
    static void endTagRead(Audioplayer_1610798643_0ea9542ff7 player) {
        // The thread is not interrupted; setting ended turns its eventual result into a no-op, and
        // clearing the field leaves room for the next read.
        if (player.tagReader != null) {
            player.tagReader.ended = true;
            player.tagReader = null;
        }
    }

    /**
     * Drops an earlier dialog 2, so that the next showDialog(2) builds it with the new fields.
     */
    static void removeInfoDialog(Audioplayer_1610798643_0ea9542ff7 player) {
        // Activity dialogs are kept by id once created, so without this removal showDialog(2)
        // would show the old text.
        player.removeDialog(2);
    }
}
