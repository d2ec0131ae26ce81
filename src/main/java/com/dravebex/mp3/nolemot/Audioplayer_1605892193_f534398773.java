/*
 * The album screen. On creation it registers for the playlist manager's broadcasts and asks it to
 * load the saved playlist, starts and binds AudioCacheService, and fills a RecyclerView once a
 * playlist arrives. A tap resolves the track through TrackResolver and starts AudioService at the
 * resolved location, and a long press offers info, download and delete. Track info is read on a
 * worker thread and shown in managed dialogs: id 3 is the progress dialog and id 2 the info text
 * built from the info fields. On stop, loading is cancelled and the cache is saved if it changed.
 */
package com.dravebex.mp3.nolemot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**The player screen: lists the album's tracks, plays a tapped track and 
 * offers track info, download and delete on a long press. */
public class Audioplayer_1605892193_f534398773 extends Activity {

	/**The file the playlist is saved to.*/
	static final String PLAYLIST_FILE = "album_playlist";
	/**The file the audio cache is saved to.*/
	static final String CACHE_FILE = "album_audio_cache";

	/**Fields of the track info dialog.*/
	String title, artist, album, genre, notes, path;
	/**True once the track info dialog's fields are filled.*/
	boolean infoLoaded;
	/**Path of the last track that could not be resolved.*/
	String resolveError;
	/**The track info dialog's text, made from its fields.*/
	String trackDetails = "";

	/**The bound audio cache, or null while it is not bound.*/
	AudioCacheService audioCache;
	/**The tracks on the screen.*/
	final TrackAdapter adapter = new TrackAdapter();

	/**Takes the playlist manager's results.*/
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		// Local broadcasts arrive on the main thread, so the handler may touch the adapter
		// directly.
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaylistBroadcast(intent);
		}
	};

	/**Keeps the bound audio cache and switches it to the app's cache file.*/
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// audioCache stays null until this runs.
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Points the cache at CACHE_FILE as soon as it is bound.
			audioCache.switchCache(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process dies, not on unbindService.
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView trackList = new RecyclerView(this);
		// The column count comes from a resource, so it can differ by configuration.
		trackList.setLayoutManager(new ColumnGridLayoutManager(this,
				getResources().getInteger(R.integer.track_columns)));
		trackList.setAdapter(adapter);
		setContentView(trackList);

		// The receiver is registered before the load starts, because local broadcasts reach only
		// receivers registered when they are sent.
		IntentFilter filter = new IntentFilter(
				Audioplayer_1605892193_f534398773_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1605892193_f534398773_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1605892193_f534398773_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1605892193_f534398773_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1605892193_f534398773_PlaylistManager.createLoadIntent(
				this, PLAYLIST_FILE));

		// The service is started as well as bound, so it keeps running after this screen unbinds.
		startService(new Intent("com.dravebex.mp3.nolemot.AudioCache.action.START", null,
				this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// A load or expand still running is cancelled once the screen is no longer visible.
		if (Audioplayer_1605892193_f534398773_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(new Intent(Audioplayer_1605892193_f534398773_PlaylistManager.ACTION_CANCEL,
					null, this, Audioplayer_1605892193_f534398773_PlaylistManager.class));
		}
		// Asks the cache to save, skipping the write when nothing changed.
		startService(cacheIntent("com.dravebex.mp3.nolemot.AudioCache.action.SAVE_CACHE")
				.putExtra("com.dravebex.mp3.nolemot.extra.ONLY_IF_CHANGED", true));
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration and binding made in onCreate, and each must happen once per
		// onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**Shows a loaded or expanded playlist; makes and expands the playlist 
	 * when none was saved.
	 * @param intent the playlist manager's broadcast. */
	void onPlaylistBroadcast(Intent intent) {
		String action = intent.getAction();
		// No saved playlist exists. A new one is built from string resources, made current,
		// expanded from the track resource arrays and then saved to PLAYLIST_FILE. The EXPANDED
		// broadcast that follows comes back here and reaches the last branch.
		if (Audioplayer_1605892193_f534398773_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
			Playlist playlist = new Playlist();
			playlist.id = getString(R.string.playlist_id);
			playlist.name = getString(R.string.playlist_name);
			playlist.title = getString(R.string.playlist_title);
			playlist.author = getString(R.string.playlist_author);
			playlist.description = getString(R.string.playlist_description);
			Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(playlist);
			startService(new Intent(Audioplayer_1605892193_f534398773_PlaylistManager.ACTION_EXPAND,
					null, this, Audioplayer_1605892193_f534398773_PlaylistManager.class)
					.putExtra(Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
					.putExtra(Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
					.putExtra(Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
					.putExtra(Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
					.putExtra(Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
					.putExtra(Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		} else if (Audioplayer_1605892193_f534398773_PlaylistManager.BROADCAST_ERROR.equals(action)) {
			Toast.makeText(this, intent.getStringExtra(
					Audioplayer_1605892193_f534398773_PlaylistManager.EXTRA_STATUS), Toast.LENGTH_LONG).show();
		} else {
			// LOADED and EXPANDED land here. The adapter takes the playlist's own list object, not
			// a copy.
			adapter.tracks = Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist().tracks;
			adapter.notifyDataSetChanged();
		}
	}

	/**Resolves the item and plays it.
	 * @param item the tapped track. */
	void play(AudioItem item) {
		// Each tap gets a new resolver, given audioCache as it is now, which is null before the
		// binding completes.
		new TrackResolver(audioCache).resolve(item, new ResolveAudioItemListener(this, item));
	}

	/**Offers the actions of a long-pressed track.
	 * @param item the long-pressed track. */
	void showTrackActions(final AudioItem item) {
		new AlertDialog.Builder(this).setItems(R.array.track_actions,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 is info, 1 is download and anything else is delete, following
						// the order of R.array.track_actions. The track's path serves as the cache
						// key.
						if (which == 0) {
							showTrackInfo(item);
						} else {
							startService(cacheIntent(which == 1
									? "com.dravebex.mp3.nolemot.AudioCache.action.DOWNLOAD"
									: "com.dravebex.mp3.nolemot.AudioCache.action.DELETE")
									.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", item.path));
						}
					}
				}).show();
	}

	/**Reads the tags of the item's local file off the main thread and 
	 * shows them in the track info dialog.
	 * @param item the track whose info is wanted. */
	void showTrackInfo(final AudioItem item) {
		// The progress dialog shows first, and whichever path follows removes it.
		showDialog(3);
		// The downloaded cache file comes first; otherwise a path without "://" is taken as a
		// local file. A URL that is not downloaded gives null, and then only the title and path
		// are shown.
		final String file = audioCache != null && audioCache.isDownloaded(item.path)
				? audioCache.getFilePath(item.path)
				: item.path.contains("://") ? null : item.path;
		if (file == null) {
			// Called on the main thread, so runOnUiThread runs the runnable at once.
			runOnUiThread(new ShowTrackInfoRunnable(this, item));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(file);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					retriever.release();
					// info is null only when all three tags are missing; otherwise any one of them
					// may still be null.
					final TrackInfo info = artist == null && album == null && genre == null
							? null : new TrackInfo(artist, album, genre);
					// Dialogs must be shown on the main thread, so the result goes back there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new TrackInfoAudioItemListener(Audioplayer_1605892193_f534398773.this, item)
									.onTrackInfo(info);
						}
					});
				} catch (Exception e) {
					// Any failure while reading the file closes the progress dialog and shows a
					// toast instead of the info.
					runOnUiThread(new ShowTrackInfoErrorRunnable(Audioplayer_1605892193_f534398773.this));
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per id until removeDialog, so dialog 2 keeps the text trackDetails had when it
		// was built.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(trackDetails).setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**Plays the resolved track and shows which track plays.
	 * @param activity the audioplayer
	 * @param item the track
	 * @param track where to play it from. */
	static void applyResolvedTrack(Audioplayer_1605892193_f534398773 activity, AudioItem item,
			ResolvedTrack track) {
		// Each call starts AudioService again, which drops the playing track for the new location.
		activity.startService(new Intent(activity, AudioService.class)
				.putExtra(AudioService.EXTRA_LOCATION, track.location));
		activity.setTitle(item.title);
	}

	/**Blanks the track info fields.
	 * @param activity the audioplayer */
	static void clearTrackInfo(Audioplayer_1605892193_f534398773 activity) {
		// Fields are set to blank strings, not null, before any new values are filled in.
		activity.title = activity.artist = activity.album = activity.genre = "";
		activity.notes = activity.path = "";
		activity.infoLoaded = false;
	}

	/**Makes the track info dialog's text from its fields.
	 * @param activity the audioplayer */
	static void applyTrackDetails(Audioplayer_1605892193_f534398773 activity) {
		// The six values fill R.string.track_details in this order.
		activity.trackDetails = activity.getString(R.string.track_details, activity.title,
				activity.artist, activity.album, activity.genre, activity.notes, activity.path);
	}

	/**Drops the previous track's dialog, so that the next showDialog(2) 
	 * makes it anew from the current text.
	 * @param activity the audioplayer */
	static void prepareTrackDialog(Audioplayer_1605892193_f534398773 activity) {
		activity.removeDialog(2);
	}

	/**An intent for the audio cache.
	 * @param action the action. */
	private Intent cacheIntent(String action) {
		// An explicit intent, whose action selects what AudioCacheService does.
		return new Intent(action, null, this, AudioCacheService.class);
	}

	/**Shows each track's title and description; a tap plays it, a long 
	 * press offers its actions. */
	final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		List<AudioItem> tracks = new ArrayList<>();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Child 0 shows the title and child 1 the description, as onBindViewHolder expects.
			LinearLayout row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.VERTICAL);
			row.addView(new TextView(parent.getContext()));
			row.addView(new TextView(parent.getContext()));
			return new RecyclerView.ViewHolder(row) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			LinearLayout row = (LinearLayout) holder.itemView;
			((TextView) row.getChildAt(0)).setText(item.title);
			((TextView) row.getChildAt(1)).setText(item.description);
			// Listeners are set again on each bind, so a recycled row acts on the track now bound
			// to it.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					play(item);
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showTrackActions(item);
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

}
