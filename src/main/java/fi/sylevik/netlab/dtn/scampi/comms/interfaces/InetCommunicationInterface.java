/*
 * Binds a communication interface to one address and runs the management consoles and API servers
 * configured for it on that address. init builds each console and API server from the namespaces
 * listed in the settings and registers each one as a module. start starts the base interface
 * first, then the consoles, then the API servers, each in the order they were built. Console
 * commands and most API client calls are forwarded as events. A console command blocks its caller
 * until the event object is notified or the time limit runs out.
 */
package fi.sylevik.netlab.dtn.scampi.comms.interfaces;

import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.dtn.scampi.core.APIClientHandler;
import fi.sylevik.netlab.dtn.scampi.core.ManagementConsole;
import fi.sylevik.netlab.dtn.scampi.core.SCAMPIMessageInternal;
import fi.sylevik.netlab.dtn.scampi.core.ServLib;
import fi.sylevik.netlab.dtn.scampi.core.ServLibListener;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientDeleteMessageEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientDisconnectedEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientDiscoveryRegistrationEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientLocationUpdateRegistrationEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientMapTilesUpdateRegistrationEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientPublishEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientSeekEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.APIClientSendMessageEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ConsoleCommandEvent;
import fi.sylevik.netlab.dtn.scampi.core.events.ConsoleShutdownEvent;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.net.console.ConsoleClient;
import fi.sylevik.netlab.net.console.ConsoleCommandHandler;
import fi.sylevik.netlab.util.func.Func;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Communication interface tied to one address. It also runs the management consoles named under
 * 'consoles' and the API servers for local applications named under 'apis', each bound to that
 * same address.
 */
public abstract class InetCommunicationInterface extends BaseCommunicationInterface {


    /**
     * The SETTING keys name lists of namespace names; the DESCRIPTION keys are the map keys that
     * describeModules adds.
     */
    public static final String SETTING_CONSOLES = "consoles";
    public static final String DESCRIPTION_CONSOLES = "consoles";
    public static final String SETTING_APIS = "apis";
    public static final String DESCRIPTION_APIS = "apis";

    /**
     * Milliseconds a console command waits for its reply, passed to Object.wait; 5000 means a
     * command not answered within five seconds gets the internal-error text.
     */
    public static final int CONSOLE_BLOCK_TIME = 5000;


    /**
     * Insertion-ordered sets, so modules start and are described in the order they were built.
     */
    private final Set<ManagementConsole> consoles = new LinkedHashSet<>();
    private final Set<ServLib> apis = new LinkedHashSet<>();
    private final InetAddress address;


    protected InetCommunicationInterface(InetAddress address) {

        this.address = address;
    }


    /**
     * Address the consoles and API servers are bound to; the same value given to the constructor.
     */
    public InetAddress getBindInterface() {
        return this.address;
    }


    // CommunicationInterface methods

    @Override
    public void init(Settings settings) throws SettingsException, CoreException {

        super.init(settings);

        // Each collection is built in full before addAll runs, so a SettingsException from any
        // console entry leaves both sets unchanged and stops init before any API server is built.
        this.consoles.addAll(getConsoles(settings, address));

        for (ManagementConsole c : this.consoles) {
            super.addModule(c);
        }

        this.apis.addAll(getApis(settings, address));

        for (ServLib s : this.apis) {
            super.addModule(s);
        }
    }


    @Override
    public void start() {

        super.start();
        
        startConsoles();
        startApis();
    }


    @Override
    public Map<String, Collection<String>> describeModules() {

        // Extends the base description with two entries, consoles and apis, each listing the
        // toString text of every module in set order; an interface with no consoles still gets an
        // empty consoles list.
        Map<String, Collection<String>> map = super.describeModules();

        synchronized (this.consoles) {

            List<String> list = new ArrayList<>(this.consoles.size());
            map.put(DESCRIPTION_CONSOLES, list);

            for (ManagementConsole c : this.consoles) {
                list.add(c.toString());
            }

            List<String> apiList = new ArrayList<>(this.apis.size());
            map.put(DESCRIPTION_APIS, apiList);

            for (ServLib s : this.apis) {
                apiList.add(s.toString());
            }

            return map;
        }
    }


    // Private methods

    private Collection<ManagementConsole> getConsoles(Settings settings, InetAddress bindAddress) throws SettingsException {

        // A missing list yields no consoles; each listed name is a namespace holding one console's
        // settings.
        Collection<String> cs = settings.getList(SETTING_CONSOLES);
        Collection<ManagementConsole> ret;

        if (cs != null) {

            ret = new ArrayList<>(cs.size());

            for (String c : cs) {
                ret.add(getConsole(settings.getSettingsForNamespace(c), bindAddress));
            }
        }
        else {
            ret = new ArrayList<>(0);
        }

        return ret;
    }


    private ManagementConsole getConsole(Settings settings, InetAddress bindAddress) throws SettingsException {

        ManagementConsole c = new ManagementConsole(settings, bindAddress);

        super.initOther(c);

        // Commands the console passes to its unknown-command handler are forwarded as
        // ConsoleCommandEvents by getConsoleHandler.
        c.setUnknownCommandHandler(getConsoleHandler());
        // When the console stops, a ConsoleShutdownEvent carrying that console is obtained from
        // getEvent and passed to enqueueEvent.
        c.addOnStoppedCallback(new Func.fv() { @Override public void invoke() {

            ConsoleShutdownEvent e = (ConsoleShutdownEvent) getEvent(ConsoleShutdownEvent.class, ConsoleShutdownEvent.PRIORITY);
            e.init(c);
            enqueueEvent(e);
        } });

        return c;
    }


    private Collection<ServLib> getApis(Settings settings, InetAddress bindAddress) throws SettingsException {

        // As with consoles, each listed name is a namespace holding one API server's settings.
        Collection<String> names = settings.getList(SETTING_APIS);
        Collection<ServLib> ret = new ArrayList<>();

        // A missing apis list returns an empty list.
        if (names != null) {

            for (String name : names) {

                // Each server is bound to this interface's address, passed to initOther,
                // configured from its namespace and only then given the listener, before it is
                // collected.
                ServLib s = new ServLib(bindAddress);
                super.initOther(s);
                s.initFromSettings(settings.getSettingsForNamespace(name));
                s.addListener(getServLibListener());
                ret.add(s);
            }
        }

        return ret;
    }


    private void startConsoles() {

        synchronized (this.consoles) {

            for (ManagementConsole c : this.consoles) {
                c.start();
            }
        }
    }


    private void startApis() {

        synchronized (this.apis) {

            for (ServLib s : this.apis) {
                s.start();
            }
        }
    }


    private ConsoleCommandHandler getConsoleHandler() {

        return new ConsoleCommandHandler() { @Override public String handle(String command, String[] arguments, ConsoleClient client) {

            // The event carries the client, the command, its arguments and the StringBuilder into
            // which the processing side writes its reply.
            ConsoleCommandEvent e = (ConsoleCommandEvent) eventCache.invoke(ConsoleCommandEvent.class, ConsoleCommandEvent.PRIORITY);
            StringBuilder sb = new StringBuilder();
            e.init(client, command, arguments, sb);

            // Holding e's monitor across eventExecutor.invoke means the processing side cannot
            // call notify on e, which needs that monitor, until wait has released it, so a quick
            // reply cannot be missed.
            synchronized (e) {

                eventExecutor.invoke(e);

                // Block until the command has been processed or the time runs out
                try { e.wait(CONSOLE_BLOCK_TIME); }
                catch (InterruptedException exc) { Util.log_error("Interrupted on console command ("+ exc.getMessage() +").", this); }
            }

            // An empty builder gives the internal-error text, whether it comes from a timeout, an
            // interrupt or a command that wrote nothing; otherwise the reply written so far is
            // returned.
            return (sb.length() > 0 ? sb.toString() :
                "* Internal error. Command processing failed or too slow (heavy load?).");
        } };
    }


    /**
     * Turns each call of an API client into its event on the Core thread.
     */
    private ServLibListener getServLibListener() {

        // Each forwarding method gets its event type from getEvent, fills it with the call's
        // arguments and passes it to enqueueEvent, then returns without waiting, unlike console
        // commands.
        return new ServLibListener() {

            @Override public void seekService(APIClientHandler handler, String service) {
                APIClientSeekEvent e = (APIClientSeekEvent) getEvent(APIClientSeekEvent.class, APIClientSeekEvent.PRIORITY);
                e.init(handler, service);
                enqueueEvent(e);
            }

            @Override public void clientDiscoveryRegistration(APIClientHandler handler) {
                APIClientDiscoveryRegistrationEvent e = (APIClientDiscoveryRegistrationEvent)
                    getEvent(APIClientDiscoveryRegistrationEvent.class, APIClientDiscoveryRegistrationEvent.PRIORITY);
                e.init(handler);
                enqueueEvent(e);
            }

            @Override public void clientMapTilesUpdateRegistration(APIClientHandler handler) {
                APIClientMapTilesUpdateRegistrationEvent e = (APIClientMapTilesUpdateRegistrationEvent)
                    getEvent(APIClientMapTilesUpdateRegistrationEvent.class, APIClientMapTilesUpdateRegistrationEvent.PRIORITY);
                e.init(handler);
                enqueueEvent(e);
            }

            @Override public void clientLocationUpdateRegistration(APIClientHandler handler) {
                APIClientLocationUpdateRegistrationEvent e = (APIClientLocationUpdateRegistrationEvent)
                    getEvent(APIClientLocationUpdateRegistrationEvent.class, APIClientLocationUpdateRegistrationEvent.PRIORITY);
                e.init(handler);
                enqueueEvent(e);
            }

            @Override public void publishReceived(APIClientHandler handler, int publishID, String service, SCAMPIMessageInternal m) {
                APIClientPublishEvent e = (APIClientPublishEvent) getEvent(APIClientPublishEvent.class, APIClientPublishEvent.PRIORITY);
                e.init(m, service, handler, publishID);
                enqueueEvent(e);
            }

            @Override public void clientDisconnected(APIClientHandler handler) {
                APIClientDisconnectedEvent e = (APIClientDisconnectedEvent) getEvent(APIClientDisconnectedEvent.class, APIClientDisconnectedEvent.PRIORITY);
                e.init(handler);
                enqueueEvent(e);
            }

            @Override public void sendMessage(APIClientHandler handler, String destination, byte[] data) {
                APIClientSendMessageEvent e = (APIClientSendMessageEvent) getEvent(APIClientSendMessageEvent.class, APIClientSendMessageEvent.PRIORITY);
                // Only the destination and data go into the event; the handler is not passed on.
                e.init(destination, data);
                enqueueEvent(e);
            }

            @Override public void deleteMessage(APIClientHandler handler, String appTag) {
                APIClientDeleteMessageEvent e = (APIClientDeleteMessageEvent) getEvent(APIClientDeleteMessageEvent.class, APIClientDeleteMessageEvent.PRIORITY);
                e.init(appTag, handler);
                enqueueEvent(e);
            }

            // ServLib makes none of these calls.

            @Override public void floatContentPath(APIClientHandler handler, String appTag, String filePathWithName, int ttl) {
                Util.log_debug("floatContentPath: unimplemented.", this);
            }

            @Override public void floatContentBuffer(APIClientHandler handler, String appTag, byte[] data, int ttl) {
                Util.log_debug("floatContentBuffer: unimplemented.", this);
            }

            @Override public void sendBundle(APIClientHandler handler, String destination, byte[] data) {
                Util.log_debug("sendBundle: unimplemented.", this);
            }

            @Override public void advertiseService(APIClientHandler handler, String service) {
                Util.log_debug("advertiseService: unimplemented.", this);
            }
        };
    }
}
