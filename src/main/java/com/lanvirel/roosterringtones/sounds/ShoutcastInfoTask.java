package com.lanvirel.roosterringtones.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host and port, and hands
 * the listener the parsed ShoutcastInfo, or null when the server can't be reached or the answer
 * can't be read. Executed with the stream's uri.
 */
public class ShoutcastInfoTask extends TrackLoadTask<String, ShoutcastInfo> {

    public interface ShoutcastInfoListener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private final ShoutcastInfoListener listener;

    public ShoutcastInfoTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Such servers answer a media player with the stream itself; a browser gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (!isCancelled() && body.size() < 16384 && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return ShoutcastInfo.parse(body.toString("UTF-8").replaceAll("<[^>]*>", ""));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (listener != null) {
            listener.onShoutcastInfoLoaded(info);
        }
    }
}
