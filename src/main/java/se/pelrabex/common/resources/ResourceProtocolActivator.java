/*
 * Registers this object as an OSGi URL stream handler service for the "icon" and "data" schemes
 * while the bundle runs, and opens connections for those URLs. start must run before the framework
 * routes URLs here, and stop withdraws the registration. openConnection sends data URLs to
 * DataURLConnection, re-dispatches symbol/, model/ and edge/ paths to the type-icon scheme, and
 * passes the rest to the connection factory.
 */
package se.pelrabex.common.resources;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLStreamHandlerService;

public class ResourceProtocolActivator extends AbstractURLStreamHandlerService
        implements BundleActivator {

    private ServiceRegistration registration;
    private volatile IconURLConnectionFactory iconURLConnectionFactory = new IconURLConnectionFactory();
    private final IconURLStreamHandler iconURLStreamHandler = new IconURLStreamHandler();

    @Override
    public void start(BundleContext bc) throws Exception {
        try {
            Hashtable properties = new Hashtable();
            // This property tells the framework which schemes to route to this handler; both
            // schemes share the one instance.
            properties.put("url.handler.protocol", new String[]{"icon", "data"});
            registration = bc.registerService(URLStreamHandlerService.class.getName(), this, properties);
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Resource bundle failed to register url stream handler");
            // Rethrown after logging so the framework sees that start failed.
            throw e;
        }
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "stopping resource bundle");
        try {
            if (registration != null) {
                registration.unregister();
                // Cleared so that a second stop skips unregistering.
                registration = null;
            }
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Resource bundle failed to UNregister url stream handler");
            throw e;
        }
    }
    
    @Override
    public URLConnection openConnection(URL url) throws IOException {
        if (url.getProtocol().equals("data")) {
            return new DataURLConnection(url);
        }

        /*
         * Redirect type-icon URLs
         */
        String path = url.getPath();
        if (path.startsWith("symbol/") || path.startsWith("model/") || path.startsWith("edge/")) {           
            // Opens a fresh URL with the same path under the type-icon scheme, so that scheme's
            // handler serves it; for example, icon:model/x.png becomes type-icon:model/x.png.
            return new URL("type-icon:" + url.getPath()).openConnection();
        }

        return iconURLConnectionFactory.createConnection(url, iconURLStreamHandler);
    }

    /**
     * Handed to each connection the factory creates, so opening a URL through it goes back to the
     * same factory.
     */
    private class IconURLStreamHandler extends URLStreamHandler {

        public IconURLStreamHandler() {
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return iconURLConnectionFactory.createConnection(u, this);
        }
    }
}
