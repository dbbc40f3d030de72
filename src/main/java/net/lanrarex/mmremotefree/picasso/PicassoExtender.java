/*
 * Makes the remote server the image source Picasso uses for "mmr" URIs, and offers a background
 * preload. initialize must run before Picasso's singleton is first obtained, because
 * setSingletonInstance throws once a singleton exists. Each request goes from load to loadBitmap
 * to download, which asks the server for the art bytes. When the result is null, load reports the
 * node as having no art and returns a placeholder instead. loadBitmapAsync runs the same path off
 * the UI thread and only signals that it has finished.
 */
package net.lanrarex.mmremotefree.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.util.concurrent.RejectedExecutionException;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.bitmapcache.Utils;
import net.lanrarex.mmremotefree.communication.AServer;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.communication.NetworkRequest;
import net.lanrarex.mmremotefree.communication.NetworkResponse;
import net.lanrarex.mmremotefree.listeners.ICurrentArtListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.LibraryNode;

import org.json.JSONException;

public class PicassoExtender {

    private static final String Label = "PicExt";
    /**
     * Switch for the debug logs on the loading path; errors are logged whatever its value.
     */
    public static boolean talkToMe = true;

    public static void initialize(Context ctx) {
        Picasso.setSingletonInstance(new Picasso.Builder(ctx)
                .addRequestHandler(new RequestHandler() {
                    @Override
                    public boolean canHandleRequest(Request data) {
                        // Only URIs built by PicUri reach load; URIs with other schemes go to
                        // Picasso's built-in handlers.
                        return "mmr".equals(data.uri.getScheme());
                    }

                    @Override
                    public Result load(Request data) {
                        Bitmap bmp = null;
                        try {
                            bmp = loadBitmap(ctx, data.uri, false);
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        // When there is no art or the download fails, the node is flagged by the
                        // ID part before the dot. A placeholder is then returned, so Picasso still
                        // delivers an image instead of failing.
                        if(bmp == null) {
                            MmRemoteController.library().nodeHasNoArt(PicUri.getIdPart(data.uri));
                            bmp = emptyBitmap(ctx, data.uri);
                        }

                        // The result is labelled as a network load even when it is a placeholder.
                        return new Result(bmp, Picasso.LoadedFrom.NETWORK);
                    }
                }).listener((picasso, uri, exception) -> Log.e("PICASSO", "Failed to load " + uri.toString(), exception)).build());
    }

    private static Bitmap emptyBitmap(Context context, Uri uri) {
        // Album requests fall back to the album icon; every other data type falls back to the
        // no-art image.
        if (PicUri.isAlbum(uri)) {
            return Utils.bitmapFromResource(context, R.drawable.library_album);
        }else {
            return Utils.bitmapFromResource(context,R.drawable.no_album_art);
        }
    }

    public static void loadBitmapAsync(final Context ctx, final LibraryNode node, ICurrentArtListener callback)
    {
        try {
            // The bitmap made in the background is not kept here. The callback only learns that
            // loading ended, and it runs on the UI thread even after a failure.
            new AsyncTask<LibraryNode, Void, Integer>() {
                @Override
                protected Integer doInBackground(LibraryNode... nodes) {
                    try {
                        loadBitmap(ctx, PicUri.create(node), false);
                    } catch (JSONException e) {
                        Log.e(Label, "Failed to load bitmap async.", e);
                    }
                    return 1;
                }

                @Override
                protected void onPostExecute(Integer i) {
                    callback.onCurrentArtUpdated();
                }
            }.execute(node);
        }catch(RejectedExecutionException e){
            // execute throws this when the executor refuses more work; the callback is then never
            // called.
            Log.e(Label,"Failed to async: ",e);
        }
    }

    private static Bitmap loadBitmap(Context context, Uri uri, boolean forList) throws JSONException {

        if(talkToMe) Log.d(Label, "Loading image " + uri.toString() + ", cache: " + forList);

        // Non-album URIs marked ".null" skip the network entirely.
        if(PicUri.hasNoArt(uri)){
            if(talkToMe) Log.d(Label, "    > No art!");
            return null;
        }

        return download(uri);
    }

    private static Bitmap download(Uri uri) throws JSONException {

        String id = PicUri.getArtId(uri);
        AServer server = MmRemoteController.com();

        // Without a server connection there is no art, and the request handler substitutes a
        // placeholder.
        if(server == null){
            if(talkToMe) Log.d(Label, "No network connection.");
            return null;
        }

        if(MmRemoteController.isDestroyed()) return null;

        try {
            // Sends the full art ID, the data type ordinal and either "isList" or an empty string.
            // Any exception here is logged and turns into null.
            NetworkResponse response = server.sendRequestRaw(NetworkRequest.Create(Commands.GetAlbumArtAsBytes, new String[] { id, PicUri.getDataTypePart(uri), PicUri.isList(uri) ? "isList" : "" }));
            if (response.Success()) {
                if(talkToMe) Log.d(Label, "    > Downloaded");
                // The image arrives in the response field "d".
                Bitmap b = response.getBitmap("d");
                if(talkToMe) Log.d(Label, "    > Decoded");
                return b;
            } else {
                if(talkToMe) Log.d(Label, "    > Error: " + response.Exception);
            }
        }catch(Exception e){
            Log.e(Label,"Download failed", e);
        }

        return null;
    }
}
