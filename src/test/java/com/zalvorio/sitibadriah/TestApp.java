package com.zalvorio.sitibadriah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the placeholder server, the AudioService the screens bind, and running what they start. */
final class TestApp
{
    /** The service bindService() gave the screens: pump() delivers its started intents to it. */
    static AudioService service;

    /**
     * One server at a time: serve() overwrites this field and stopServer() clears it.
     */
    private static HttpServer server;

    /** A feed of one episode, "Episode", whose audio is the file on the placeholder server. */
    static String feed(String title, String file)
    {
        return "<rss><channel><title>" + title + "</title><item><title>Episode</title>"
                + "<enclosure url=\"http://localhost:18080/" + file + "\"/></item></channel></rss>";
    }

    /** Serves the path on 127.0.0.1:18080, the placeholder URLs' host, a thread per request, until stopServer(). */
    static HttpServer serve(String path, HttpHandler handler) throws IOException
    {
        // The port is fixed, so a second serve() while the first server still listens fails with
        // an IOException from binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // A cached pool gives each request its own thread, so a handler blocked on a gate does not
        // hold up other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Stops the server, if serve() started one; for @After. */
    static void stopServer()
    {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** Answers with the text, or 404 if there is none. */
    static void send(HttpExchange exchange, String body) throws IOException
    {
        send(exchange, body == null ? 404 : 200, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        // A length of -1 tells HttpExchange there is no body; otherwise the exact byte count
        // precedes the bytes.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Builds a new AudioService and has bindService hand the screens its binder. */
    static void bindService()
    {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Later bindService calls for AudioService's component get this instance's binder, so
        // tests read the same service the screens use.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles, delivering the started intents of AudioService and Audio491401's manager as the system would. */
    static void pump()
    {
        idle();
        // Idles after each delivered intent, so work the service or manager posts runs before the
        // next intent is taken. Intents for other services are dropped. The manager's
        // onHandleIntent runs directly on the test thread.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle())
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (intent.getComponent().getClassName().equals(Audio491401_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Audio491401_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    /** Idles and returns the next started intent of the service class (dropping others before it), or null. */
    static Intent nextStarted(Class<?> serviceClass)
    {
        idle();
        // Intents for other services taken before the match are lost to later pump() calls.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(serviceClass.getName()))
                return intent;
        return null;
    }

    /** Opens the screen from its launcher intent and pumps. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen)
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        // pump() delivers the services the screen started during setup().
        pump();
        return controller;
    }
}
